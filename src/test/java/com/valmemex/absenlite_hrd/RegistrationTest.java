/*
 * Drives the three-step registration screen, opened from the login screen's register link, against
 * the test server, and checks both the saved records and the screen's refusals. The steps are
 * account, then personal data, then company. A fragment in daftarContent shows the current step,
 * and step reports its class so the tests know which step is on screen. press clicks the main
 * button and compares the latest toast. personal attaches an ID card image through a GET_CONTENT
 * result, and company waits for the bidang spinner before filling its step. Server state is read
 * inside a lock on the state object.
 */
package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class RegistrationTest extends AppTestBase {

    /** Opens the register link of the login screen. */
    private daftar_activity openRegistration() {
        login_activity login = Robolectric.buildActivity(login_activity.class).setup().get();
        click(login, R.id.daftarLink);
        return next(login, daftar_activity.class);
    }

    /**
     * Returns the class of whatever fragment sits in daftarContent. The tests compare it with a
     * fragment class to tell which step is showing.
     */
    private Object step(daftar_activity d) {
        return d.getSupportFragmentManager().findFragmentById(R.id.daftarContent).getClass();
    }

    private void press(daftar_activity d, String toast) {
        // Clearing the toasts first keeps an earlier step's toast from being read here. An
        // expected value of null therefore means this click raised no toast, so the step was
        // accepted.
        ShadowToast.reset();
        click(d, R.id.daftarBtn);
        // Runs the main looper's pending work so the toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void account(daftar_activity d, String email, String pass, String retype) {
        type(d, R.id.emailTxt, email);
        type(d, R.id.passwordTxt, pass);
        type(d, R.id.retypePasswordTxt, retype);
    }

    /**
     * Only the NIK varies, so callers can pass a 15-digit value to get the refusal or a 16-digit
     * value to pass.
     */
    private void personal(daftar_activity d, String nik) throws Exception {
        type(d, R.id.namaTxt, "Andi Wirawan");
        ((RadioButton) d.findViewById(R.id.jkL)).setChecked(true);
        type(d, R.id.alamatTxt, "Jl. Melati 3, Bogor");
        type(d, R.id.hpTxt, "081234567890");
        type(d, R.id.nikTxt, nik);
        File png = new File(d.getCacheDir(), "ktp_andi.png");
        // A 40x30 image; the first test later decodes the uploaded file and expects a width of 20,
        // so the upload is half this width.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(d, R.id.pilihFoto);
        // Choosing a photo must start a GET_CONTENT intent; receiveResult then hands the file's
        // URI back as if it had been picked.
        Intent pick = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();
        // The attachment label shows the picked file's name.
        assertEquals("ktp_andi.png", ((TextView) d.findViewById(R.id.namaLampiran)).getText().toString());
    }

    private void company(daftar_activity d, String email) {
        Spinner bidang = d.findViewById(R.id.bidangSpinner);
        // The test waits until the spinner's adapter is set and holds five entries, and only then
        // types and selects.
        waitFor("bidang", () -> bidang.getAdapter() != null && bidang.getAdapter().getCount() == 5);
        type(d, R.id.namaPtTxt, "PT Andi Sejahtera");
        // The company step uses the same view ids for address and email as the earlier steps'
        // fields.
        type(d, R.id.alamatTxt, "Jl. Kenari 8, Bogor");
        type(d, R.id.telpTxt, "0251-777888");
        type(d, R.id.emailTxt, email);
        type(d, R.id.webTxt, "www.andi.test");
        // Position 1 is stored on the server as bidang "2", as the first test asserts.
        bidang.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The whole registration, its QR code and share sheet, then the new account logs in. */
    @Test
    public void registersFromLoginLinkThenQrShowsCodeAndShares() throws Exception {
        daftar_activity d = openRegistration();
        account(d, "andi@baru.test", "andi1234", "andi1234");
        // A null toast means the account step was accepted; the next line confirms the personal
        // step is shown.
        press(d, null);
        assertEquals(PersonalDataFragment.class, step(d));
        // This is the location text shown while no map location has been picked. With no pick, the
        // server receives lat "0.0" and this same text as loc_detail.
        assertEquals("Lokasi Alamat Berdasarkan Map", ((TextView) d.findViewById(R.id.locName)).getText().toString());
        personal(d, "3201234567890123");
        press(d, null);
        assertEquals(CompanyFormFragment.class, step(d));
        // On the last step the main button reads DAFTAR instead of NEXT.
        assertEquals("DAFTAR", ((TextView) d.findViewById(R.id.daftarBtn)).getText().toString());
        company(d, "info@andi.test");
        // A plain click is used, not press, because a successful submit leaves for the QR screen
        // instead of showing a toast.
        click(d, R.id.daftarBtn);
        qrview qr = next(d, qrview.class);

        JSONObject hrd, company;
        // The server works on this state from its own thread, so reads hold a lock on the state
        // object.
        synchronized (server.state()) {
            JSONArray all = server.state().getJSONArray("hrd");
            // The new hrd row is the last one. The new company sits at index 2, after two earlier
            // entries, which the name check on the next lines confirms.
            hrd = all.getJSONObject(all.length() - 1);
            company = server.state().getJSONArray("companies").getJSONObject(2);
        }
        assertEquals("andi@baru.test", hrd.getString("email"));
        assertEquals("3201234567890123", hrd.getString("nik"));
        assertEquals("L", hrd.getString("jk"));
        assertEquals("081234567890", hrd.getString("hp"));
        assertEquals("0.0", hrd.getString("lat"));
        assertEquals("Lokasi Alamat Berdasarkan Map", hrd.getString("loc_detail"));
        // The hrd row is tied to the company just created through id_perusahaan.
        assertEquals(company.getString("id_perusahaan"), hrd.getString("id_perusahaan"));
        assertEquals("PT Andi Sejahtera", company.getString("pNama"));
        assertEquals("2", company.getString("bidang"));
        byte[] ktp = server.file("foto_ktp/" + hrd.getString("foto_ktp"));
        assertNotNull(ktp);
        Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(ktp, 0, ktp.length);
        assertEquals(20, sent.getWidth());

        // The QR screen shows the company's kode as text, and the QR image is 500 pixels wide.
        assertEquals(company.getString("kode"), ((TextView) qr.findViewById(R.id.qrtext)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        assertEquals(500, code.getWidth());

        click(qr, R.id.share);
        // WhatsApp is not installed on the test device yet, so picking it only raises a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.whatsapp).performClick();
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        // After this package is registered with the package manager, the Gmail choice starts an
        // intent aimed at it, whose text ends with the kode.
        shadowOf(app.getPackageManager()).installPackage(gmail);
        click(qr, R.id.share);
        ShadowDialog.getLatestDialog().findViewById(R.id.gmail).performClick();
        Intent sent2 = shadowOf(qr).getNextStartedActivity();
        assertEquals("com.google.android.gm", sent2.getPackage());
        assertTrue(sent2.getStringExtra(Intent.EXTRA_TEXT).endsWith(company.getString("kode")));

        // The new account can sign in and reaches the main screen.
        next(signIn("andi@baru.test", "andi1234"), main_activity.class);
    }

    /** Each step's refusals, going back keeps what was typed, and the server refuses a used email. */
    @Test
    public void eachStepRefusesBadInputAndUsedEmailIsRefused() throws Exception {
        daftar_activity d = openRegistration();
        press(d, "Mohon isi semua field");
        // "andi@baru" has no part after a dot in its domain and is refused as an email.
        account(d, "andi@baru", "andi1234", "andi1234");
        press(d, "Mohon input email dengan benar");
        // EMAIL passes every check made on the screen; the refusal for a used email only comes
        // from the server at the final submit.
        account(d, EMAIL, "andi1234", "andi12345");
        press(d, "Password dan Re-Type Password tidak sama");
        assertEquals(DaftarUserInfoFragment.class, step(d));
        // Only the retype field is corrected; the email and password typed before stay as they
        // were.
        type(d, R.id.retypePasswordTxt, "andi1234");
        press(d, null);

        press(d, "Mohon isi semua field");
        // A 15-digit NIK is refused; exactly 16 digits are needed.
        personal(d, "320123456789012");
        press(d, "Mohon input nik dengan benar (16 Digit)!");
        assertEquals(PersonalDataFragment.class, step(d));
        type(d, R.id.nikTxt, "3201234567890123");
        press(d, null);
        // Going back from the company step shows the personal step again with its NIK kept and the
        // button reading NEXT.
        click(d, R.id.backAction);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PersonalDataFragment.class, step(d));
        assertEquals("3201234567890123", ((TextView) d.findViewById(R.id.nikTxt)).getText().toString());
        assertEquals("NEXT", ((TextView) d.findViewById(R.id.daftarBtn)).getText().toString());
        // The system back button goes one more step, to the account step, where the email is kept.
        d.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DaftarUserInfoFragment.class, step(d));
        assertEquals(EMAIL, ((TextView) d.findViewById(R.id.emailTxt)).getText().toString());
        // Both steps still hold valid values, so two presses without new typing reach the company
        // step.
        press(d, null);
        press(d, null);

        Spinner bidang = d.findViewById(R.id.bidangSpinner);
        waitFor("bidang", () -> bidang.getAdapter() != null);
        press(d, "Mohon isi semua field");
        company(d, "info@andi");
        press(d, "Mohon input email dengan benar");
        type(d, R.id.emailTxt, "info@andi.test");
        // The hrd count is recorded so the test can show that a refused submit adds no row.
        int before;
        synchronized (server.state()) {
            before = server.state().getJSONArray("hrd").length();
        }
        ShadowToast.reset();
        click(d, R.id.daftarBtn);
        // The refusal comes from the server after a round trip, so the test polls for the toast
        // instead of using press.
        waitFor("refusal", () -> "Email sudah terdaftar".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());
        // No next screen was started, so the screen stays on registration.
        assertNull(shadowOf(d).getNextStartedActivity());
        synchronized (server.state()) {
            assertEquals(before, server.state().getJSONArray("hrd").length());
        }
    }
}
