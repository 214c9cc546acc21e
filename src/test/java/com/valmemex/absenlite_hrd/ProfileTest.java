/*
 * Exercises the profile area of the HR app against AppTestBase's test server: profile display,
 * photo crop and upload, password change, own and company info edits, bug reports and feedback,
 * policy texts, and logout. Each test opens the profile screen through openProfile and acts
 * through click, type and next. It then checks both the server state, read under its lock, and the
 * stored session that session() reads back. Image checks compare pixels: servedColour takes the
 * centre colour of a file the server holds, and shows searches the displayed bitmap for that
 * colour.
 */
package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileTest extends AppTestBase {

    private SecurePreferences session() {
        // Opens the stored session under the user-session name, so values the app wrote there can
        // be read back.
        return new SecurePreferences(app, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
    }

    /** Logs in and opens the profile screen from the main menu (position 4). */
    private hrd_info openProfile() {
        return fromMenu(login(), 4, hrd_info.class);
    }

    private JSONObject hrd() throws Exception {
        synchronized (server.state()) {
            // The first hrd record is the logged-in user in the seed data. It is returned as the
            // live object, so put on it changes the server state.
            return server.state().getJSONArray("hrd").getJSONObject(0);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Whether the image a view shows has a pixel of the colour (Glide resizes it to the view). */
    private static boolean shows(ImageView view, int colour) {
        Drawable d = view.getDrawable();
        // RoundedImageView may hold a RoundedDrawable instead of a BitmapDrawable. Any other
        // drawable, or none, gives no bitmap, and the check returns false.
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap()
                : d instanceof RoundedDrawable ? ((RoundedDrawable) d).getSourceBitmap() : null;
        // Scans every pixel because the shown bitmap is resized, so the served centre pixel can
        // land anywhere in it.
        for (int x = 0; b != null && x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (b.getPixel(x, y) == colour) return true;
            }
        }
        return false;
    }

    private int servedColour(String path) {
        byte[] data = server.file(path);
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Takes the centre pixel as the image's colour. decodeByteArray returns null for data it
        // cannot decode, which would throw here.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static void waitToast(String expected) {
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileShowsSessionAndOpensPhotoViewerAndQr() {
        hrd_info info = openProfile();
        assertEquals("Rina Hartono", text(info, R.id.namaHrd));
        assertEquals("PT Maju Jaya", text(info, R.id.namaPT));
        // The thumbnail and the full-size photo come from different paths, so matching each colour
        // shows which file each view loaded.
        int thumb = servedColour("foto_profile/thumb/hrd1.png");
        waitFor("thumbnail", () -> shows(info.findViewById(R.id.profile), thumb));

        click(info, R.id.profile);
        view_foto foto = next(info, view_foto.class);
        ImageView photo = foto.findViewById(R.id.detail_foto);
        assertTrue(photo.getParent() instanceof ZoomLayout);
        int full = servedColour("foto_profile/hrd1.png");
        waitFor("full-size photo", () -> shows(photo, full));

        click(info, R.id.viewQR);
        qrview qr = next(info, qrview.class);
        assertEquals("MJ7K2Q", text(qr, R.id.qrtext));
        assertNotNull(((ImageView) qr.findViewById(R.id.qrcode)).getDrawable());
    }

    @Test
    public void croppedPhotoIsUploadedStoredInSessionAndServed() throws Exception {
        hrd_info info = openProfile();
        int thumb = servedColour("foto_profile/thumb/hrd1.png");
        waitFor("thumbnail", () -> shows(info.findViewById(R.id.profile), thumb));
        click(info, R.id.changePhotoButton);
        // Change photo starts the cropper for a result. The test plays the cropper's part by
        // returning the result itself.
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());

        File png = new File(app.getCacheDir(), "cropped_test.png");
        // A solid 40x40 image. It differs from the 200-pixel size checked below, which shows that
        // the app scales the crop.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent result = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(Uri.fromFile(png), null));
        // Hands the result back as if the cropper had finished, carrying the PNG's file URI.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, result);

        ImageView preview = info.findViewById(R.id.profile);
        // The preview is scaled to 200 pixels wide before it is shown.
        assertEquals(200, ((RoundedDrawable) preview.getDrawable()).getSourceBitmap().getWidth());

        // The session's photo name changes only once the upload has been stored. The seeded name
        // is hrd1.png.
        waitFor("new photo in session", () -> !"hrd1.png".equals(session().getString("foto")));
        String name = session().getString("foto");
        assertEquals(name, hrd().getString("foto"));
        byte[] sent = server.file("foto_profile/" + name);
        Bitmap uploaded = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
        // The thumbnail holds the very same bytes as the full 200x200 image.
        assertArrayEquals(sent, server.file("foto_profile/thumb/" + name));

        click(info, R.id.profile);
        view_foto foto = next(info, view_foto.class);
        // The viewer gets the path under foto_profile, not a full URL.
        assertEquals("foto_profile/" + name, foto.getIntent().getStringExtra("foto"));
        waitFor("uploaded photo served", () -> ((ImageView) foto.findViewById(R.id.detail_foto)).getDrawable() != null);
    }

    @Test
    public void passwordChangeNeedsRightOldPasswordAndMatchingRepeat() throws Exception {
        hrd_info info = openProfile();
        click(info, R.id.changeTxtBtn);
        changepass_hrd pass = next(info, changepass_hrd.class);
        // Empty fields are refused before any request is sent, so the toast can be asserted at
        // once without waiting.
        click(pass, R.id.saveBtn);
        assertEquals("Mohon isi semua field!", ShadowToast.getTextOfLatestToast());

        type(pass, R.id.oldPassword, PASSWORD);
        type(pass, R.id.newPassword, "baru456");
        // A repeat that does not match is likewise refused locally.
        type(pass, R.id.retypePassword, "lain789");
        click(pass, R.id.saveBtn);
        assertEquals("Password dan Re-Type Password tidak sama", ShadowToast.getTextOfLatestToast());

        type(pass, R.id.oldPassword, "salah");
        type(pass, R.id.retypePassword, "baru456");
        click(pass, R.id.saveBtn);
        // A wrong old password is refused by the server. The test waits for the toast, then checks
        // that the stored password is unchanged and the screen stays open.
        waitToast("Password lama salah");
        assertEquals(PASSWORD, hrd().getString("password"));
        assertFalse(pass.isFinishing());

        type(pass, R.id.oldPassword, PASSWORD);
        click(pass, R.id.saveBtn);
        // A successful change closes the screen.
        waitFor("password saved", pass::isFinishing);
        assertEquals("baru456", hrd().getString("password"));

        // Signing in with the old password now fails, so login checks the password that was just
        // stored.
        login_activity login = signIn(EMAIL, PASSWORD);
        waitToast("Email atau password salah");
        type(login, R.id.passwordLogin, "baru456");
        click(login, R.id.loginBtn);
        next(login, main_activity.class);
    }

    @Test
    public void ownInfoIsLoadedEditedAndSaved() throws Exception {
        hrd_info info = openProfile();
        click(info, R.id.changeInfoBtn);
        editinfo_hrd edit = next(info, editinfo_hrd.class);
        // The form fills from the server asynchronously, so the test waits for the name before it
        // reads the other fields.
        waitFor("info loaded", () -> text(edit, R.id.namaTxt).equals("Rina Hartono"));
        assertEquals("081234567890", text(edit, R.id.hpTxt));
        // The seeded gender selects jkP. Clicking jkL below is stored as L.
        assertTrue(((RadioButton) edit.findViewById(R.id.jkP)).isChecked());
        // Clearing a single field is enough for the form to be refused.
        type(edit, R.id.hpTxt, "");
        click(edit, R.id.saveBtn);
        assertEquals("Mohon isi semua field!", ShadowToast.getTextOfLatestToast());

        type(edit, R.id.namaTxt, "Rina H. Saputra");
        type(edit, R.id.hpTxt, "089900001111");
        type(edit, R.id.alamatTxt, "Jl. Baru 1");
        click(edit, R.id.jkL);
        click(edit, R.id.saveBtn);
        waitFor("info saved", edit::isFinishing);
        JSONObject hrd = hrd();
        assertEquals("Rina H. Saputra", hrd.getString("nama"));
        assertEquals("L", hrd.getString("jk"));
        assertEquals("089900001111", hrd.getString("hp"));
        assertEquals("Jl. Baru 1", hrd.getString("alamat"));
        // The session copy of the name is updated as well as the server record.
        assertEquals("Rina H. Saputra", session().getString("nama"));
    }

    @Test
    public void companyInfoIsLoadedEditedAndSaved() throws Exception {
        hrd_info info = openProfile();
        click(info, R.id.changePTBtn);
        editptinfo_hrd edit = next(info, editptinfo_hrd.class);
        waitFor("company loaded", () -> text(edit, R.id.namaPtTxt).equals("PT Maju Jaya"));
        assertEquals("www.majujaya.test", text(edit, R.id.webTxt));

        type(edit, R.id.namaPtTxt, "PT Maju Bersama");
        // An empty fax is accepted and stored as an empty string.
        type(edit, R.id.faxTxt, "");
        type(edit, R.id.emailTxt, "halo@majubersama.test");
        click(edit, R.id.saveBtn);
        waitFor("company saved", edit::isFinishing);
        JSONObject company;
        synchronized (server.state()) {
            company = server.state().getJSONArray("companies").getJSONObject(0);
        }
        assertEquals("PT Maju Bersama", company.getString("pNama"));
        assertEquals("halo@majubersama.test", company.getString("pEmail"));
        assertEquals("", company.getString("pFax"));
        // The untouched address keeps its seeded value.
        assertEquals("Jl. Sudirman No. 10, Jakarta", company.getString("pAlamat"));
        // The session's company name follows the save.
        assertEquals("PT Maju Bersama", session().getString("nama_perusahaan"));
    }

    @Test
    public void bugReportAndFeedbackAreStoredAndEmptyOnesRefused() throws Exception {
        hrd_info info = openProfile();
        click(info, R.id.bugReport);
        bug_report bug = next(info, bug_report.class);
        click(bug, R.id.sendBtn);
        assertEquals("Mohon isi semua field!", ShadowToast.getTextOfLatestToast());
        type(bug, R.id.reportTxt, "Ekspor xls gagal");
        click(bug, R.id.sendBtn);
        waitFor("bug report sent", bug::isFinishing);
        JSONArray reports = server.state().getJSONArray("bug_reports");
        // The seed holds one report, so the new one is at index 1 and carries the logged-in user's
        // id.
        assertEquals(2, reports.length());
        assertEquals("1", reports.getJSONObject(1).getString("id_hrd"));
        assertEquals("Ekspor xls gagal", reports.getJSONObject(1).getString("report"));

        click(info, R.id.feedbackReport);
        feedback fb = next(info, feedback.class);
        type(fb, R.id.namaFeed, "Rina");
        type(fb, R.id.emailFeed, EMAIL);
        click(fb, R.id.sendBtn);
        // A name and email alone are not enough: the feedback text is required too.
        assertEquals("Mohon isi semua field!", ShadowToast.getTextOfLatestToast());
        type(fb, R.id.feedBack, "Aplikasinya bagus");
        click(fb, R.id.sendBtn);
        waitFor("feedback sent", fb::isFinishing);
        JSONArray feedback = server.state().getJSONArray("feedback");
        assertEquals(2, feedback.length());
        assertEquals("Aplikasinya bagus", feedback.getJSONObject(1).getString("feedback"));
        assertEquals(EMAIL, feedback.getJSONObject(1).getString("email"));
    }

    @Test
    public void contactPrivacyAndTermsShowServerTexts() throws Exception {
        // The policy pages open from the login screen without signing in.
        login_activity login = Robolectric.buildActivity(login_activity.class).setup().get();
        // Each pair holds the intent extra value and the key of the server text to expect.
        String[][] pages = {{"privacy", "privacy_policy"}, {"terms", "terms_of_service"}};
        for (String[] page : pages) {
            click(login, page[0].equals("privacy") ? R.id.privacyLink : R.id.termsLink);
            view_policy policy = next(login, view_policy.class);
            assertEquals(page[0], policy.getIntent().getStringExtra("tipe"));
            expectText(policy, page[1]);
        }

        hrd_info info = openProfile();
        click(info, R.id.contactUs);
        expectText(next(info, contact_us.class), "contact_us");
    }

    private void expectText(Activity page, String name) throws Exception {
        JSONObject t = server.state().getJSONObject("texts").getJSONObject(name);
        // Waits for the title first, since the page loads it asynchronously, then checks that the
        // body equals description_mobile.
        waitFor(name, () -> text(page, R.id.judul).equals(t.optString("title")));
        assertEquals(t.getString("description_mobile"), text(page, R.id.konten));
    }

    @Test
    public void logoutAsksThenClearsSessionAndOpensLogin() throws Exception {
        hrd_info info = openProfile();
        synchronized (server.state()) {
            // Gives the user a token so the test can see logout clear it on the server.
            hrd().put("token", "tok123");
        }
        click(info, R.id.logoutBtn);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels: the session keeps id 1 and no screen starts.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", session().getString("id"));
        assertNull(shadowOf(info).getNextStartedActivity());

        click(info, R.id.logoutBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // Polls because the login screen does not start at once. The one-element array lets the
        // lambda keep the intent it saw.
        waitFor("login screen", () -> (started[0] = shadowOf(info).getNextStartedActivity()) != null);
        assertEquals(login_activity.class.getName(), started[0].getComponent().getClassName());
        // Clear-task removes the earlier screens, so going back from login cannot return to them.
        assertNotEquals(0, started[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Logout removes the session id, sets the server token to null and finishes the profile
        // screen.
        assertFalse(session().containsKey("id"));
        assertTrue(hrd().isNull("token"));
        assertTrue(info.isFinishing());
    }
}
