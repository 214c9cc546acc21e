package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListView;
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
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LeaveAttendanceTest extends AppTestBase {

    /** Logs in and opens the menu entry at pos, as a user taps it. */
    private <T extends Activity> T open(int pos, Class<T> screen) {
        main_activity main = login();
        ListView menu = main.findViewById(R.id.menuList);
        menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
        T shown = next(main, screen);
        idleFor(500);
        return shown;
    }

    private static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        waitFor("list", () -> rv.getAdapter() != null);
        return rv;
    }

    /** The texts of one TextView id across the list's rows, as shown. */
    private static List<String> shown(RecyclerView rv, int textId) {
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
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
    private static void pickDate(Activity a, android.view.View sheet, int layoutId, LocalDate d) {
        sheet.findViewById(layoutId).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dlg.findViewById(R.id.datePick)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowIdle();
    }

    private static void shadowIdle() {
        waitFor("idle", () -> true);
    }

    private static Sheet newestExport(String folder) throws Exception {
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        assertNotNull(files);
        File newest = files[0];
        for (File f : files) if (f.lastModified() >= newest.lastModified()) newest = f;
        assertTrue(newest.getName().startsWith(folder + " ") && newest.getName().endsWith(".xls"));
        try (FileInputStream in = new FileInputStream(newest)) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static String cell(Row r, int c) {
        return r.getCell(c) == null ? "" : r.getCell(c).getStringCellValue();
    }

    private static String date(int offset) {
        return String.format("%1$td-%1$tm-%1$tY", LocalDate.now().plusDays(offset));
    }

    @Test
    public void leaveListFiltersAndExportsShownRequests() throws Exception {
        activity_list_izin screen = open(2, activity_list_izin.class);
        RecyclerView rv = list(screen, R.id.listIjin);
        assertEquals(7, rv.getAdapter().getItemCount());
        assertTrue(shown(rv, R.id.userIjin).contains("Agus Wijaya"));

        click(screen, R.id.filter);
        shadowIdle();
        Spinner type = screen.filterView.findViewById(R.id.izinList);
        type.setSelection(1); // Cuti
        shadowIdle();
        assertEquals(List.of("cuti", "cuti"), shown(rv, R.id.tipeIjin));

        AutoCompleteTextView name = screen.findViewById(R.id.userFilter);
        waitFor("member names", () -> name.getAdapter() != null && name.getAdapter().getCount() == 3);
        name.setText("budi");
        shadowIdle();
        assertEquals(List.of("Budi Santoso"), shown(rv, R.id.userIjin));

        type.setSelection(0);
        pickDate(screen, screen.filterView, R.id.filterDateStart, LocalDate.now().minusDays(2));
        assertEquals(3, rv.getAdapter().getItemCount()); // one bound alone filters nothing
        pickDate(screen, screen.filterView, R.id.filterDateEnd, LocalDate.now().minusDays(1));
        assertEquals(List.of("Budi Santoso", "Budi Santoso"), shown(rv, R.id.userIjin));
        assertEquals(List.of("sakit", "cuti"), shown(rv, R.id.tipeIjin));

        click(screen, R.id.export);
        Sheet sheet = newestExport("Report Izin");
        assertEquals(2, sheet.getLastRowNum());
        assertEquals("Nama Karyawan", cell(sheet.getRow(0), 1));
        assertEquals(date(-1) + "|Budi Santoso|sakit|Demam, surat dokter terlampir",
                cell(sheet.getRow(1), 0) + "|" + cell(sheet.getRow(1), 1) + "|" + cell(sheet.getRow(1), 2) + "|" + cell(sheet.getRow(1), 6));
        assertEquals("cuti", cell(sheet.getRow(2), 2));
    }

    @Test
    public void waitingRequestIsApprovedAndRejectedWithReason() throws Exception {
        activity_list_izin screen = open(2, activity_list_izin.class);
        RecyclerView rv = list(screen, R.id.listIjin);
        List<String> types = shown(rv, R.id.tipeIjin);

        // the sakit request (id 3) is waiting: Approve
        rv.findViewHolderForAdapterPosition(types.indexOf("sakit")).itemView.performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not Approve", detail.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("approved", () -> "approved".equals(status("3")));
        idleFor(500);
        waitFor("list reload", () -> shown(rv, R.id.statusApp).get(types.indexOf("sakit")).equals("approved"));

        // the konfirmasi request (id 5) is waiting: Not Approve with a reason
        rv.findViewHolderForAdapterPosition(types.indexOf("konfirmasi")).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowIdle();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) reason.findViewById(R.id.ket)).setText("Tidak ada bukti");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("unapproved", () -> "unapproved".equals(status("5")));
        assertEquals("Tidak ada bukti", ijin("5").getString("notes_admin"));
        idleFor(500);
        waitFor("list reload", () -> shown(rv, R.id.statusApp).get(types.indexOf("konfirmasi")).equals("unapproved"));
    }

    @Test
    public void attendanceListFiltersAndExportsOneRowPerDayAndName() throws Exception {
        activity_list_absen screen = open(3, activity_list_absen.class);
        RecyclerView rv = list(screen, R.id.listAbsen);
        assertEquals(14, rv.getAdapter().getItemCount());
        List<String> names = shown(rv, R.id.namaAbsen);
        assertEquals("Budi Santoso", names.get(0));
        assertEquals(date(0), shown(rv, R.id.dateAbsen).get(0));
        assertEquals("07:55:00", shown(rv, R.id.timeAbsen).get(0));
        assertEquals("in", shown(rv, R.id.statusAbsen).get(0));

        click(screen, R.id.filter);
        shadowIdle();
        Spinner status = screen.filterView.findViewById(R.id.absenList);
        status.setSelection(2); // Pulang
        shadowIdle();
        assertEquals(List.of("out", "out", "out", "out"), shown(rv, R.id.statusAbsen));
        status.setSelection(0);
        shadowIdle();

        AutoCompleteTextView name = screen.findViewById(R.id.userFilter);
        waitFor("member names", () -> name.getAdapter() != null && name.getAdapter().getCount() == 3);
        name.setText("siti");
        shadowIdle();
        assertEquals(5, rv.getAdapter().getItemCount());
        name.setText("");
        pickDate(screen, screen.filterView, R.id.filterDateStart, LocalDate.now().minusDays(2));
        pickDate(screen, screen.filterView, R.id.filterDateEnd, LocalDate.now().minusDays(1));
        assertEquals(List.of(date(-1), date(-1), date(-1), date(-1), date(-1), date(-1), date(-2), date(-2), date(-2), date(-2)),
                shown(rv, R.id.dateAbsen));

        click(screen, R.id.export);
        Sheet sheet = newestExport("Report Absen");
        assertEquals(4, sheet.getLastRowNum());
        List<String> rows = new ArrayList<>();
        for (int r = 1; r <= 4; r++) {
            Row row = sheet.getRow(r);
            StringBuilder b = new StringBuilder();
            for (int c = 0; c < 6; c++) b.append(cell(row, c)).append('|');
            rows.add(b.toString());
        }
        assertEquals(List.of(
                date(-1) + "|Budi Santoso|07:58:00|17:02:00|||",
                date(-1) + "|Siti Rahma|08:01:00|17:10:00|12:03:00|12:58:00|",
                date(-2) + "|Agus Wijaya|08:35:00|16:45:00|||",
                date(-2) + "|Budi Santoso|08:12:00|17:00:00|||"), rows);
    }

    private JSONObject ijin(String id) {
        synchronized (server.state()) {
            JSONArray all = server.state().optJSONArray("ijin");
            for (int i = 0; i < all.length(); i++) {
                if (id.equals(all.optJSONObject(i).optString("id_ijin"))) return all.optJSONObject(i);
            }
        }
        return null;
    }

    private String status(String id) {
        return ijin(id).optString("status");
    }
}
