/*
 * Drives the leave-request and attendance list screens with Robolectric against the test server
 * kept by AppTestBase. Each test checks what the lists show after each filter, what the exported
 * .xls sheets hold, and how approve, reject, reload and failure paths behave. Tests log in and
 * open a screen via open, wait for its adapter via list, and read row texts with shown after
 * forcing a layout, while exports are read back with Apache POI through newestExport. Server data
 * is changed only inside synchronized blocks on server.state(), the same lock ijin takes.
 * drawnFrames turns real drawing on for the swipe tests, and stopDrawing turns it off after each
 * test.
 */
package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowToast;

public class LeaveAttendanceTest extends AppTestBase {

    /** Logs in and opens the menu entry at pos, as a user taps it. */
    private <T extends Activity> T open(int pos, Class<T> screen) {
        // The menu position picks the screen: these tests use 2 for the leave list and 3 for
        // attendance. The 500 ms pause gives the new screen time before the caller inspects it.
        T shown = fromMenu(login(), pos, screen);
        idleFor(500);
        return shown;
    }

    private static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // An adapter being set is taken as the list having loaded, so callers can read item counts
        // right after this returns.
        waitFor("list", () -> rv.getAdapter() != null);
        return rv;
    }

    /** The texts of one TextView id across the list's rows, as shown. */
    private static List<String> shown(RecyclerView rv, int textId) {
        // A fixed 1080x1920 measure and layout pass creates view holders for the visible rows.
        // Without it, findViewHolderForAdapterPosition returns null for every position.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            // Rows beyond the 1920-pixel window have no holder yet. Scrolling to the position and
            // laying out again binds one, so the result has one entry per adapter item, in adapter
            // order.
            if (vh == null) {
                rv.scrollToPosition(i);
                rv.layout(0, 0, 1080, 1920);
                vh = rv.findViewHolderForAdapterPosition(i);
            }
            out.add(((TextView) vh.itemView.findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** Sets a date through the filter sheet's picker dialog (start or end layout). */
    private static void pickDate(android.view.View sheet, int layoutId, LocalDate d) {
        // Clicking the start or end layout opens the date dialog, and the newest AlertDialog is
        // taken to be that dialog.
        sheet.findViewById(layoutId).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dlg.findViewById(R.id.datePick)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        // The positive button commits the date, and idle then lets the filter apply before the
        // caller reads the list.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Calls waitFor with a condition that holds at once. This serves as a single settle step
        // after a UI change.
        waitFor("idle", () -> true);
    }

    private static Sheet newestExport(String folder) throws Exception {
        // Exports go into a folder under external storage named after the report. listFiles
        // returns null when that folder is missing, and the assert turns this into a failure.
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        assertNotNull(files);
        File newest = files[0];
        // Keeps the most recently modified file. Because of >=, a later entry in the listFiles
        // order wins a tie.
        for (File f : files) if (f.lastModified() >= newest.lastModified()) newest = f;
        assertTrue(newest.getName().startsWith(folder + " ") && newest.getName().endsWith(".xls"));
        try (FileInputStream in = new FileInputStream(newest)) {
            // Only the first sheet is returned. HSSFWorkbook has read the whole stream before the
            // try block closes it.
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static String cell(Row r, int c) {
        // A missing cell reads as an empty string, so row prints empty fields between pipes. A
        // numeric cell would make getStringCellValue throw.
        return r.getCell(c) == null ? "" : r.getCell(c).getStringCellValue();
    }

    private static String date(int offset) {
        // Formats today plus offset days as two-digit day, two-digit month and four-digit year,
        // joined by hyphens. For example, date(-1) is yesterday in the form the list and export
        // show.
        return String.format("%1$td-%1$tm-%1$tY", LocalDate.now().plusDays(offset));
    }

    @Test
    public void leaveListFiltersAndExportsShownRequests() throws Exception {
        // The seeded server data holds seven leave requests, including one of type sakit and one
        // of type konfirmasi that are waiting.
        activity_list_izin screen = open(2, activity_list_izin.class);
        RecyclerView rv = list(screen, R.id.listIjin);
        assertEquals(7, rv.getAdapter().getItemCount());
        assertTrue(shown(rv, R.id.userIjin).contains("Agus Wijaya"));

        // The filter button shows screen.filterView, whose spinner sets the request-type filter.
        click(screen, R.id.filter);
        idle();
        Spinner type = screen.filterView.findViewById(R.id.izinList);
        type.setSelection(1); // Cuti
        idle();
        assertEquals(List.of("cuti", "cuti"), shown(rv, R.id.tipeIjin));

        AutoCompleteTextView name = screen.findViewById(R.id.userFilter);
        // The name box filters only once its suggestions have loaded. The three seeded member
        // names mark that point.
        waitFor("member names", () -> name.getAdapter() != null && name.getAdapter().getCount() == 3);
        // Lowercase input matches a capitalised name, so name matching ignores case.
        name.setText("budi");
        idle();
        assertEquals(List.of("Budi Santoso"), shown(rv, R.id.userIjin));

        // Resets the type to all but keeps the name filter, so the date checks below narrow that
        // one member's three requests.
        type.setSelection(0);
        pickDate(screen.filterView, R.id.filterDateStart, LocalDate.now().minusDays(2));
        assertEquals(3, rv.getAdapter().getItemCount()); // one bound alone filters nothing
        // With both bounds set, only requests from two days ago through yesterday remain, newest
        // first.
        pickDate(screen.filterView, R.id.filterDateEnd, LocalDate.now().minusDays(1));
        assertEquals(List.of("Budi Santoso", "Budi Santoso"), shown(rv, R.id.userIjin));
        assertEquals(List.of("sakit", "cuti"), shown(rv, R.id.tipeIjin));

        // The export holds only the rows now shown, one row per request, under a header row.
        click(screen, R.id.export);
        Sheet sheet = newestExport("Report Izin");
        // getLastRowNum is zero-based, so 2 means a header plus two data rows.
        assertEquals(2, sheet.getLastRowNum());
        assertEquals("Nama Karyawan", cell(sheet.getRow(0), 1));
        // Columns 0, 1, 2 and 6 hold the date, member name, type and the request's text.
        assertEquals(date(-1) + "|Budi Santoso|sakit|Demam, surat dokter terlampir",
                cell(sheet.getRow(1), 0) + "|" + cell(sheet.getRow(1), 1) + "|" + cell(sheet.getRow(1), 2) + "|" + cell(sheet.getRow(1), 6));
        assertEquals("cuti", cell(sheet.getRow(2), 2));

        // Runs last because it removes the export folder and leaves a plain file in its place.
        blockedExport(screen, "Report Izin");
    }

    @Test
    public void waitingRequestIsApprovedAndRejectedWithReason() throws Exception {
        activity_list_izin screen = open(2, activity_list_izin.class);
        RecyclerView rv = list(screen, R.id.listIjin);
        // The row order is recorded once. The indexes stay valid after each decision because only
        // the status text changes on reload.
        List<String> types = shown(rv, R.id.tipeIjin);

        // the sakit request (id 3) is waiting: Approve
        rv.findViewHolderForAdapterPosition(types.indexOf("sakit")).itemView.performClick();
        // Tapping a waiting request opens a detail dialog that shows the attachment name. Its
        // positive button approves the request and its negative button rejects it.
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sakit_budi.png", ((TextView) detail.findViewById(R.id.namaLampiran)).getText().toString());
        assertEquals("Not Approve", detail.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the server record and the success toast, since the toast alone would not
        // show that the change reached the server state.
        waitFor("approved", () -> "approved".equals(status("3")) && "Sukses".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(500); // the reload follows the app's answer
        // shown re-reads the holders on every pass, so this retries until the reloaded adapter
        // binds the new status.
        waitFor("list reload", () -> shown(rv, R.id.statusApp).get(types.indexOf("sakit")).equals("approved"));
        rv.findViewHolderForAdapterPosition(types.indexOf("sakit")).itemView.performClick();
        detail = ShadowAlertDialog.getLatestAlertDialog(); // a decided request only offers Ok
        assertEquals("Ok", detail.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(android.view.View.GONE, detail.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the konfirmasi request (id 5) is waiting: Not Approve with a reason
        rv.findViewHolderForAdapterPosition(types.indexOf("konfirmasi")).itemView.performClick();
        // Not Approve opens a second dialog asking for a reason instead of deciding at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) reason.findViewById(R.id.ket)).setText("Tidak ada bukti");
        // Clears the earlier success toast so the wait below can pass only on the toast from this
        // rejection.
        ShadowToast.reset();
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("unapproved", () -> "unapproved".equals(status("5")) && "Sukses".equals(ShadowToast.getTextOfLatestToast()));
        // The typed reason is stored on the request as notes_admin.
        assertEquals("Tidak ada bukti", ijin("5").getString("notes_admin"));
        idleFor(500);
        waitFor("list reload", () -> shown(rv, R.id.statusApp).get(types.indexOf("konfirmasi")).equals("unapproved"));
    }

    @Test
    public void attendanceListFiltersAndExportsOneRowPerDayAndName() throws Exception {
        // The seed holds 14 attendance records, with today's in record listed first.
        activity_list_absen screen = open(3, activity_list_absen.class);
        RecyclerView rv = list(screen, R.id.listAbsen);
        assertEquals(14, rv.getAdapter().getItemCount());
        List<String> names = shown(rv, R.id.namaAbsen);
        assertEquals("Budi Santoso", names.get(0));
        assertEquals(date(0), shown(rv, R.id.dateAbsen).get(0));
        assertEquals("07:55:00", shown(rv, R.id.timeAbsen).get(0));
        assertEquals("in", shown(rv, R.id.statusAbsen).get(0));

        click(screen, R.id.filter);
        idle();
        Spinner status = screen.filterView.findViewById(R.id.absenList);
        status.setSelection(2); // Pulang
        idle();
        assertEquals(List.of("out", "out", "out", "out"), shown(rv, R.id.statusAbsen));
        // Returns to all statuses before the name filter is tried, so each check changes one
        // filter at a time.
        status.setSelection(0);
        idle();

        AutoCompleteTextView name = screen.findViewById(R.id.userFilter);
        waitFor("member names", () -> name.getAdapter() != null && name.getAdapter().getCount() == 3);
        name.setText("siti");
        idle();
        assertEquals(5, rv.getAdapter().getItemCount());
        // Clearing the name brings back all members, so the date range alone leaves ten records,
        // yesterday's six before the four from two days ago.
        name.setText("");
        pickDate(screen.filterView, R.id.filterDateStart, LocalDate.now().minusDays(2));
        pickDate(screen.filterView, R.id.filterDateEnd, LocalDate.now().minusDays(1));
        assertEquals(List.of(date(-1), date(-1), date(-1), date(-1), date(-1), date(-1), date(-2), date(-2), date(-2), date(-2)),
                shown(rv, R.id.dateAbsen));

        // The export folds the records into one row per day and member: date, name, then four time
        // cells. A cell stays empty where the member has no such record.
        click(screen, R.id.export);
        Sheet sheet = newestExport("Report Absen");
        // Four day-and-member pairs fill rows 1 to 4 after the header.
        assertEquals(4, sheet.getLastRowNum());
        List<String> rows = new ArrayList<>();
        for (int r = 1; r <= 4; r++) rows.add(row(sheet, r));
        assertEquals(List.of(
                date(-1) + "|Budi Santoso|07:58:00|17:02:00|||",
                date(-1) + "|Siti Rahma|08:01:00|17:10:00|12:03:00|12:58:00|",
                date(-2) + "|Agus Wijaya|08:35:00|16:45:00|||",
                date(-2) + "|Budi Santoso|08:12:00|17:00:00|||"), rows);

        blockedExport(screen, "Report Absen");
    }

    /** Storage that can't take the report: the user is told so, not that it was generated. */
    private static void blockedExport(Activity screen, String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // Deletes the folder's files, then the emptied folder, and creates a plain file under the
        // same name, so the app cannot write a report there.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete() && dir.createNewFile());
        click(screen, R.id.export);
        // A failed write must show this failure toast rather than the success message.
        assertEquals("Report gagal dibuat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn frames run the swipe spinner's animation
    public void swipeReloadsServerChangesUnfilteredAndExportHoldsAll() throws Exception {
        // Real frames are needed so the refresh spinner's animation ends and tells its listener,
        // and stopDrawing switches them off afterwards.
        drawnFrames(true);
        activity_list_izin screen = open(2, activity_list_izin.class);
        RecyclerView rv = list(screen, R.id.listIjin);
        // Filters to one member first, to show that a swipe reload drops the name filter.
        filterByName(screen, "budi");
        synchronized (server.state()) {
            // Request 1 is the first cuti row. The list can show it as approved only after it
            // reloads from the server.
            ijin("1").put("status", "approved");
        }
        swipe(screen.findViewById(R.id.refreshLayout));
        // The cuti index is looked up again on every pass because the reload shows all requests
        // again, which shifts the row positions.
        waitFor("reload", () -> shown(rv, R.id.tipeIjin).indexOf("cuti") >= 0
                && shown(rv, R.id.statusApp).get(shown(rv, R.id.tipeIjin).indexOf("cuti")).equals("approved"));

        click(screen, R.id.export);
        Sheet sheet = newestExport("Report Izin");
        // All seven requests are exported, so the export follows the reloaded list and not the
        // name typed earlier.
        assertEquals(7, sheet.getLastRowNum());
        for (int r = 1; r <= 7; r++) {
            // Sheet row r matches list row r - 1, because sheet row 0 is the header.
            assertEquals(shown(rv, R.id.userIjin).get(r - 1), cell(sheet.getRow(r), 1));
        }
        failedSwipe(screen.findViewById(R.id.refreshLayout));
    }

    private static void filterByName(Activity screen, String name) {
        AutoCompleteTextView box = screen.findViewById(R.id.userFilter);
        // Unlike the tests above, waits only for an adapter and not for all three names.
        waitFor("member names", () -> box.getAdapter() != null);
        box.setText(name);
        idle();
    }

    @Test
    public void decisionOnRequestDecidedMeanwhileShowsServerRefusal() throws Exception {
        activity_list_izin screen = open(2, activity_list_izin.class);
        RecyclerView rv = list(screen, R.id.listIjin);
        // indexOf finds the first cuti row, request 1, which is still waiting in the list the
        // screen loaded.
        int cuti = shown(rv, R.id.tipeIjin).indexOf("cuti");
        synchronized (server.state()) {
            ijin("1").put("status", "approved"); // another HR user decided it
        }
        rv.findViewHolderForAdapterPosition(cuti).itemView.performClick();
        // The approval is sent from the screen's older copy. The server refuses it and names the
        // status the request already has.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("refusal", () -> "Pengajuan sudah diputuskan (approved)".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(500);
        assertEquals("waiting", shown(rv, R.id.statusApp).get(cuti)); // nothing reloads on a refusal
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void attendanceSwipeReloadsUnfilteredAndExportHoldsEveryDayAndName() throws Exception {
        drawnFrames(true);
        activity_list_absen screen = open(3, activity_list_absen.class);
        RecyclerView rv = list(screen, R.id.listAbsen);
        filterByName(screen, "siti");
        // Five records belong to the filtered member before the swipe.
        assertEquals(5, rv.getAdapter().getItemCount());
        synchronized (server.state()) {
            // Adds today's out record for member 2 as record 16, so the reloaded list grows from
            // 14 to 15.
            server.state().getJSONArray("absensi").put(new JSONObject().put("id", "16").put("id_member", "2")
                    .put("date", date(0)).put("time", "17:05:00").put("status", "out"));
        }
        swipe(screen.findViewById(R.id.refreshLayout));
        waitFor("reload", () -> rv.getAdapter().getItemCount() == 15);

        click(screen, R.id.export);
        Sheet sheet = newestExport("Report Absen");
        // Six data rows. The new out time fills the out cell of member 2's existing row for today
        // rather than adding a row, as row 2 shows.
        assertEquals(6, sheet.getLastRowNum());
        // Row 1 has an empty out cell because that member has no out record today.
        assertEquals(date(0) + "|Budi Santoso|07:55:00||12:00:00|12:55:00|", row(sheet, 1));
        assertEquals(date(0) + "|Siti Rahma|08:10:00|17:05:00|||", row(sheet, 2));
        assertEquals(date(-2) + "|Budi Santoso|08:12:00|17:00:00|||", row(sheet, 6));
        failedSwipe(screen.findViewById(R.id.refreshLayout));
    }

    @Test
    public void attendanceFirstLoadFailureClosesScreenOnOk() {
        main_activity main = login();
        // The home screen's lists must finish loading before the server stops, so only the
        // attendance screen's requests fail.
        waitFor("home lists", () -> ((RecyclerView) main.findViewById(R.id.izinList)).getAdapter() != null);
        server.stop();
        activity_list_absen screen = fromMenu(main, 3, activity_list_absen.class);
        click(screen, R.id.export); // nothing loaded yet: nothing to export
        idleFor(500);
        List<android.app.Dialog> errors = new ArrayList<>();
        waitFor("error dialogs", () -> {
            // Rebuilds the list on every pass, so only dialogs still showing with this exact
            // message are counted.
            errors.clear();
            for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && "Gagal terhubung ke server!".equals(shadowOf((AlertDialog) d).getMessage().toString())) errors.add(d);
            }
            return errors.size() == 2; // names and records
        });
        // The screen stays open while the error dialogs are on show.
        assertTrue(!screen.isFinishing());
        // Pressing OK on each error dialog is what finishes the screen.
        for (android.app.Dialog d : errors) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    private static String row(Sheet sheet, int r) {
        StringBuilder b = new StringBuilder();
        // Joins cells 0 to 5, each followed by a pipe. A row with two empty break cells therefore
        // ends in "|||".
        for (int c = 0; c < 6; c++) b.append(cell(sheet.getRow(r), c)).append('|');
        return b.toString();
    }

    /** Windows draw their frames (as on a phone), so view animations end and tell their listeners. */
    private void drawnFrames(boolean on) {
        // The ShadowView switches are static, so they would carry real drawing into later tests.
        // The flag lets stopDrawing reset them only when a test turned them on.
        drawing = on;
        ShadowView.setUseRealViewAnimations(on);
        ShadowView.setUseRealDrawTraversals(on);
    }

    private boolean drawing;

    @After
    public void stopDrawing() {
        if (drawing) drawnFrames(false);
    }

    private JSONObject ijin(String id) {
        // Takes the same lock as the tests' edits. The returned object is the one inside the
        // server's array, so put on it changes server data. Returns null when no request has that
        // id.
        synchronized (server.state()) {
            JSONArray all = server.state().optJSONArray("ijin");
            for (int i = 0; i < all.length(); i++) {
                if (id.equals(all.optJSONObject(i).optString("id_ijin"))) return all.optJSONObject(i);
            }
        }
        return null;
    }

    private String status(String id) {
        // Throws NullPointerException when no request has that id.
        return ijin(id).optString("status");
    }
}
