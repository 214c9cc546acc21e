/*
 * Covers sign-in and the home screen against the StubServer: empty and wrong credentials, the
 * session a good login stores, the two home lists, approving and rejecting leave requests there,
 * and the order of the menu entries. text and layout read a row's TextView after forcing a layout
 * tall enough for every row. position finds a request row by its type, and decide taps that row
 * and answers the dialog it opens.
 */
package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersReason() {
        login_activity login = Robolectric.buildActivity(login_activity.class).setup().get();
        type(login, R.id.emailLogin, EMAIL);
        // With only the email filled, the screen refuses locally, so no request reaches the
        // server.
        click(login, R.id.loginBtn);
        assertEquals("Mohon isi semua field!", ShadowToast.getTextOfLatestToast());

        type(login, R.id.passwordLogin, "salah");
        click(login, R.id.loginBtn);
        // Waits for any toast other than the local one, which can only be the server's refusal.
        waitFor("refusal", () -> !"Mohon isi semua field!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Email atau password salah", ShadowToast.getTextOfLatestToast());
        // A refused login must not start another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginStoresTheSessionAndHomeListsTodayAndLeaveRequests() throws Exception {
        // Set before login, so the first load of the home list already includes it.
        row("absensi", "id", "2").put("time", "8:10"); // a short time shows as it is
        main_activity main = login();
        SecurePreferences session = new SecurePreferences(app, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        assertEquals("1", session.getString("id"));
        assertEquals("PT Maju Jaya", session.getString("nama_perusahaan"));
        assertEquals("MJ7K2Q", session.getString("kode"));
        assertEquals("1", session.getString("id_perusahaan"));

        RecyclerView today = main.findViewById(R.id.absenList);
        waitFor("today's attendance", () -> today.getAdapter() != null);
        assertEquals("Budi Santoso", text(today, 0, R.id.namaUser));
        assertEquals("07:55", text(today, 0, R.id.timeIn));
        assertEquals("8:10", text(today, 1, R.id.timeIn));
        assertEquals(2, today.getAdapter().getItemCount());

        RecyclerView leave = main.findViewById(R.id.izinList);
        waitFor("leave requests", () -> leave.getAdapter() != null);
        // All seven requests the server holds are listed.
        assertEquals(7, leave.getAdapter().getItemCount());

        // the app's code alone does not open the session: another install has its own secret
        app.getSharedPreferences("user-session-secret", android.content.Context.MODE_PRIVATE).edit().clear().commit();
        assertNull(new SecurePreferences(app, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true).getString("id"));
    }

    @Test
    public void homeApprovesAndRejectsWaitingRequests() {
        main_activity main = login();
        RecyclerView leave = main.findViewById(R.id.izinList);
        waitFor("leave requests", () -> leave.getAdapter() != null);

        decide(leave, "cuti", DialogInterface.BUTTON_POSITIVE);
        // Request 1 is the cuti row; the test waits first for the server record, then for the
        // reloaded list to show the new status.
        waitFor("approval", () -> "approved".equals(row("ijin", "id_ijin", "1").optString("status")));
        waitFor("reloaded list", () -> "approved".equals(text(leave, position(leave, "cuti"), R.id.statusApp)));

        // The negative button does not reject at once: it opens a second dialog whose ket box
        // takes the reason, and that dialog's positive button sends it.
        decide(leave, "sakit", DialogInterface.BUTTON_NEGATIVE);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reason.findViewById(R.id.ket)).setText("Surat dokter kurang");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("rejection", () -> "unapproved".equals(row("ijin", "id_ijin", "3").optString("status")));
        assertEquals("Surat dokter kurang", row("ijin", "id_ijin", "3").optString("notes_admin"));
    }

    @Test
    public void menuOpensEachScreenInIconOrder() {
        main_activity main = login();
        Class<?>[] screens = {activity_list_user.class, activity_shift.class, activity_list_izin.class,
                activity_list_absen.class, hrd_info.class};
        for (int i = 0; i < screens.length; i++) {
            // asSubclass turns each Class<?> into a Class of Activity so that fromMenu's type
            // bound holds; it fails if an entry is not an Activity.
            fromMenu(main, i, screens[i].asSubclass(android.app.Activity.class));
        }
    }

    private static void decide(RecyclerView list, String tipe, int button) {
        list.findViewHolderForAdapterPosition(position(list, tipe)).itemView.findViewById(R.id.cardClick).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs whatever the click posted to the main looper before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of Budi Santoso's request of the given type. */
    private static int position(RecyclerView list, String tipe) {
        // Matches on type and user name together, since the same type can appear for more than one
        // user.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(list, i, R.id.tipeIjin).equals(tipe) && text(list, i, R.id.userIjin).equals("Budi Santoso")) {
                return i;
            }
        }
        throw new AssertionError("no " + tipe + " row");
    }

    static String text(RecyclerView list, int position, int id) {
        layout(list);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static void layout(RecyclerView list) {
        // A 10000 px height lays out every row at once, so findViewHolderForAdapterPosition finds
        // a holder for all seven leave requests, not only those that fit on one screen.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(10000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
    }
}
