/*
 * Checks the employee screens against the StubServer's members list: the list opened from menu
 * entry 0 with its filter and pull-to-refresh, and the detail screen's status switch, KTP photo,
 * password change and delete. It also covers the refusals the server gives for an employee that is
 * gone. openList and openDetail reach the screens as a user would, rowName forces a layout so rows
 * exist to read, and member looks up the server's record by id so each step can be checked on both
 * sides. Tests edit that record directly to simulate a change made elsewhere.
 */
package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

public class EmployeesTest extends AppTestBase {

    private activity_list_user openList() {
        activity_list_user list = fromMenu(login(), 0, activity_list_user.class);
        // The half-second idle lets the screen's first request go out before the test waits for
        // its adapter.
        idleFor(500);
        // The test relies on list.adapter staying null until the first reply is in.
        waitFor("employee list", () -> list.adapter != null);
        return list;
    }

    private String rowName(activity_list_user list, int pos) {
        RecyclerView rv = list.findViewById(R.id.listUser);
        // Measuring and laying out by hand binds the rows right away, since no frame is drawn
        // between the data arriving and this read; without it findViewHolderForAdapterPosition can
        // return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = rv.findViewHolderForAdapterPosition(pos).itemView;
        return ((TextView) row.findViewById(R.id.namaUser)).getText().toString();
    }

    /** Opens the employee at the row as the user taps it. */
    private detail_karyawan openDetail(activity_list_user list, int pos) {
        // Called only for its layout pass, so the row's view holder exists before it is tapped.
        rowName(list, pos);
        RecyclerView rv = list.findViewById(R.id.listUser);
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.cardClick).performClick();
        return next(list, detail_karyawan.class);
    }

    private JSONObject member(String id) throws Exception {
        // Returns the live record, so calling put on it changes what the server sends next, as the
        // swipe test does.
        org.json.JSONArray all = server.state().getJSONArray("members");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void listShowsOwnCompanyEmployeesAndFilterNarrowsIt() {
        activity_list_user list = openList();
        // Expects the three members of the session's company, in the order the server sends them.
        assertEquals(3, list.adapter.getItemCount());
        assertEquals("Budi Santoso", rowName(list, 0));
        assertEquals("Agus Wijaya", rowName(list, 2));

        // Mixed case shows that the filter ignores case; clearing it brings all three rows back.
        type(list, R.id.userFilter, "sITi");
        assertEquals(1, list.adapter.getItemCount());
        assertEquals("Siti Rahma", rowName(list, 0));
        type(list, R.id.userFilter, "");
        assertEquals(3, list.adapter.getItemCount());
    }

    /** The spinner hands a swipe on when its animation ends, which takes real drawing here. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeReloadsTheListFromServerAndAFailedOneStopsTheSpinner() throws Exception {
        // Both switches are static and would carry over into later tests, so the finally block
        // always turns them off again.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            activity_list_user list = openList();
            member("2").put("first_name", "Siti Aminah");
            SwipeRefreshLayout swipe = list.findViewById(R.id.refreshLayout);
            swipe(swipe);
            // The record was renamed on the server only, so the new name in row 1 proves the swipe
            // fetched fresh data.
            waitFor("reloaded", () -> "Siti Aminah".equals(rowName(list, 1)));
            assertFalse(swipe.isRefreshing());
            failedSwipe(swipe);
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    @Test
    public void statusSwitchChangesItOnServer() throws Exception {
        detail_karyawan detail = openDetail(openList(), 0);
        TextView status = detail.findViewById(R.id.status);
        assertEquals("active", status.getText().toString());
        assertEquals("active", member("1").getString("status"));

        // Each tap flips the switch; the label and the server record are checked after each one,
        // first to inactive and then back to active.
        click(detail, R.id.switch1);
        waitFor("status saved", () -> "inactive".equals(status.getText().toString()));
        assertEquals("inactive", member("1").getString("status"));

        click(detail, R.id.switch1);
        waitFor("status saved", () -> "active".equals(status.getText().toString()));
        assertEquals("active", member("1").getString("status"));
    }

    @Test
    public void ktpPhotoOpensOrSaysThereIsNone() {
        activity_list_user list = openList();
        detail_karyawan budi = openDetail(list, 0);
        click(budi, R.id.viewKTP);
        view_foto foto = next(budi, view_foto.class);
        // The extra holds the stored path exactly as given, not a full URL.
        assertEquals("foto_ktp/ktp_budi.png", foto.getIntent().getStringExtra("foto"));
        ImageView photo = foto.findViewById(R.id.detail_foto);
        waitFor("KTP photo", () -> photo.getDrawable() != null);

        detail_karyawan siti = openDetail(list, 1);
        click(siti, R.id.viewKTP);
        // The second employee has no KTP photo, so only a toast appears and no activity is
        // started.
        assertEquals("Tidak ada foto!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(siti).getNextStartedActivity());
    }

    @Test
    public void passwordIsChangedOnlyWhenBothFieldsMatch() throws Exception {
        detail_karyawan detail = openDetail(openList(), 1);
        click(detail, R.id.pass);
        change_password change = next(detail, change_password.class);
        // The id_user extra carries the id of the employee that was opened, "2" for row 1.
        assertEquals("2", change.getIntent().getStringExtra("id_user"));
        assertEquals("Siti Rahma", ((TextView) detail.findViewById(R.id.namaUser)).getText().toString());
        assertEquals("Perempuan", ((TextView) detail.findViewById(R.id.gender)).getText().toString());

        type(change, R.id.newPassword, "baru456");
        click(change, R.id.saveBtn);
        // Only the new password has been typed, so the empty retype box causes the first refusal.
        assertEquals("Mohon isi semua field!", ShadowToast.getTextOfLatestToast());
        type(change, R.id.retypePassword, "baru457");
        click(change, R.id.saveBtn);
        assertEquals("Password dan Re-Type Password tidak sama", ShadowToast.getTextOfLatestToast());
        // A short idle gives any request a chance to reach the server; the password must still be
        // the old one and the screen must still be open.
        idleFor(100);
        assertEquals("siti123", member("2").getString("password"));
        assertFalse(change.isFinishing());

        type(change, R.id.retypePassword, "baru456");
        click(change, R.id.saveBtn);
        waitFor("password saved", change::isFinishing);
        assertEquals("baru456", member("2").getString("password"));
    }

    @Test
    public void deleteAfterYesRemovesEmployeeFromServerAndList() throws Exception {
        activity_list_user list = openList();
        detail_karyawan detail = openDetail(list, 2);

        click(detail, R.id.del_account);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must leave the record in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertNotNull(member("3"));

        click(detail, R.id.del_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", detail::isFinishing);
        assertNull(member("3"));

        // Pausing and resuming the list is what makes it fetch again; the test then expects two
        // rows, with the deleted one gone.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        idleFor(500);
        waitFor("list reloaded", () -> list.adapter.getItemCount() == 2);
        assertEquals("Siti Rahma", rowName(list, 1));
    }

    /** An employee gone from the server: each refusal shows its reason and the screen stays. */
    @Test
    public void refusalsAreShownAndTheScreensStay() throws Exception {
        detail_karyawan detail = openDetail(openList(), 2);
        click(detail, R.id.pass);
        change_password change = next(detail, change_password.class);
        // Removes the third member after both screens are open, so the server now refuses every
        // action on that employee.
        server.state().getJSONArray("members").remove(2);

        type(change, R.id.newPassword, "baru456");
        type(change, R.id.retypePassword, "baru456");
        click(change, R.id.saveBtn);
        waitFor("refusal", () -> "Karyawan tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());

        // Clearing the toast record makes each waitFor look for a new toast rather than the
        // identical message already shown.
        ShadowToast.reset();
        click(detail, R.id.switch1);
        waitFor("refusal", () -> "Karyawan tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("inactive", ((TextView) detail.findViewById(R.id.status)).getText().toString());
        assertFalse(((CompoundButton) detail.findViewById(R.id.switch1)).isChecked());

        ShadowToast.reset();
        click(detail, R.id.del_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("refusal", () -> "Karyawan tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        // Even after the user confirms, a refused delete leaves the detail screen open.
        assertFalse(detail.isFinishing());
    }
}
