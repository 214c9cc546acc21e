/*
 * Fetches the izin records for the session's id from the server, shows them in a RecyclerView, and
 * lets the user narrow them by name, izin type and date range or export them to an .xls file.
 * onCreate wires the views and dialogs, then requests the data 500 ms later. The first response
 * sets izinData and creates the adapter, and after that filter changes call filterData and a swipe
 * calls refreshData. izinData keeps the full server array and filteredData the last filter result,
 * and isFiltered decides which of the two exportReport writes. Each filter trigger checks izinData
 * for null, so filtering only runs once a response has arrived.
 */
package com.valmemex.absenlite_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.robertlevonyan.views.customfloatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.json.JSONArray;
import org.json.JSONException;

public class activity_list_izin extends AppCompatActivity {
    /**
     * Shows records through izinAdapter, but it gets no adapter until the first data response in
     * onCreate creates one.
     */
    RecyclerView izinRecyclerView;

    /**
     * Created once, in the first successful response. filterData and refreshData swap its items
     * with updateItems, so they depend on the izinData null check, or on the swipe listener added
     * after the load, to run only after it exists.
     */
    IjinAdapter izinAdapter;

    /**
     * Opened in onCreate; its "id" entry is sent as the idhrd query parameter on every request
     * this screen makes.
     */
    SecurePreferences sessionPreferences;

    ApiUrls apiConfig;

    /**
     * Lives in filterView's layout, not the activity's. Position 0 means every type, and position
     * n selects entry n of izin_code, so izin_code must line up with izin_list by index.
     */
    Spinner izinTypeSpinner;

    /**
     * Inflated with no parent and later set as the bottom sheet's content, so its child views are
     * looked up through filterView rather than through the activity.
     */
    View filterView;

    /**
     * Two separate inflations of the same layout, so the shared id datePick resolves to a
     * different picker in each one.
     */
    View startDatePickerView;
    View endDatePickerView;

    DatePicker startDatePicker;
    DatePicker endDatePicker;

    /**
     * Each holds either "-" for no bound or a dd-MM-yyyy string written by a picker's OK handler;
     * filterData compares the text with "-" to decide whether the range applies.
     */
    TextView startDateText;
    TextView endDateText;

    LinearLayout startDateLayout;
    LinearLayout endDateLayout;

    AlertDialog startDateDialog;
    AlertDialog endDateDialog;

    AlertDialog.Builder startDateDialogBuilder;
    AlertDialog.Builder endDateDialogBuilder;

    SwipeRefreshLayout refreshLayout;

    /**
     * Sits in the activity layout rather than the filter sheet; its suggestions and change
     * listener are attached only when loadUsers succeeds.
     */
    AutoCompleteTextView userFilterInput;

    /**
     * False after every full load and true after any filterData run; exportReport writes
     * filteredData when true and izinData otherwise.
     */
    Boolean isFiltered;

    /**
     * Full array from the latest data response. It is null until the first response, and that null
     * is the guard every filter trigger checks.
     */
    JSONArray izinData;
    JSONArray filteredData;

    /**
     * Lets the spinner listener ignore the selection callback that setAdapter triggers, so only
     * user picks refilter.
     */
    Boolean initialSelectionDone;

    /**
     * Rebuilds filteredData from the full izinData, testing each record for date range, then name,
     * then type, and hands the matches to the adapter. It runs entirely on the calling UI thread,
     * so the progress dialog opens and closes within one call.
     */
    private void filterData(){
        isFiltered = true;
        final ProgressDialog pd = ProgressDialog.show(this, "", "Loading", true);

        // Indexed by the spinner position below, so this array needs at least as many entries as
        // the izin_list shown in the spinner.
        final String[] izinCodes = getResources().getStringArray(R.array.izin_code);

        filteredData = new JSONArray();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        // An unset bound keeps the current time. That value never excludes a record, because the
        // range test below also requires both texts to be set.
        Date startDate = new Date();
        Date endDate = new Date();

        // One try covers both parses, so if the start text fails, the end is not parsed either,
        // and both bounds stay at now.
        try {
            if(!startDateText.getText().toString().equals("-")) {
                startDate = sdf.parse(startDateText.getText().toString());
            }
            if(!endDateText.getText().toString().equals("-")) {
                endDate = sdf.parse(endDateText.getText().toString());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        for(int i = 0; i < izinData.length(); i++){
            try {
                // parse reads only a leading dd-MM-yyyy from the "date" field. A record whose date
                // cannot be parsed, or that lacks a key read here, lands in a catch below and is
                // left out.
                Date itemDate = sdf.parse(izinData.getJSONObject(i).getString("date"));

                // The bounds are inclusive because before and after are strict: with start and end
                // set to the same day, a record parsing to that day's midnight equals both and is
                // kept. Records outside the range are dropped only when both texts are set, so one
                // bound alone filters nothing.
                if(itemDate.before(startDate) || itemDate.after(endDate)){
                    if (!startDateText.getText().toString().equals("-") && !endDateText.getText().toString().equals("-")) {
                        continue;
                    }
                }
                // An empty name box skips the name test. Otherwise first_name must contain the
                // typed text ignoring case, so typing "AN" keeps any first_name containing "an"
                // anywhere.
                if(userFilterInput.getText().toString().equals("")) {
                    // Both branches apply the same type test: position 0 keeps every type, and any
                    // other position keeps only records whose tipe equals the izin_code entry at
                    // that index.
                    if (izinTypeSpinner.getSelectedItemPosition() == 0) {
                        filteredData.put(izinData.getJSONObject(i));
                    } else if (izinData.getJSONObject(i).getString("tipe").equals(izinCodes[izinTypeSpinner.getSelectedItemPosition()])) {
                        filteredData.put(izinData.getJSONObject(i));
                    }
                } else{
                    if(izinData.getJSONObject(i).getString("first_name").toLowerCase().contains(userFilterInput.getText().toString().toLowerCase())){
                        if(izinTypeSpinner.getSelectedItemPosition() == 0){
                            filteredData.put(izinData.getJSONObject(i));
                        } else if(izinData.getJSONObject(i).getString("tipe").equals(izinCodes[izinTypeSpinner.getSelectedItemPosition()])){
                            filteredData.put(izinData.getJSONObject(i));
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the list's contents change. izinData is left as it was, so each later filter change
        // starts again from the full set.
        izinAdapter.updateItems(filteredData);

        pd.dismiss();
    }

    /**
     * Builds a one-sheet .xls with a centred header row and one row per record, then saves it
     * under Report Izin on external storage. The file name carries the current time to the second,
     * so each export makes a new file rather than overwriting.
     */
    private void exportReport() {
        ProgressDialog pd = ProgressDialog.show(this, "", "Generating", true);

        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Sheet 1");
        HSSFRow headerRow = sheet.createRow(0);


        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        String date = sdf.format(new Date());

        String[] headers = { "Waktu Submit", "Nama Karyawan", "Tipe Izin", "Tanggal Mulai", "Tanggal Selesai", "Jam", "Keterangan", "Keterangan HRD"};

        HSSFCellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);

        for(int i = 0; i < headers.length; i++){
            HSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
            cell.setCellStyle(style);
        }

        // POI widths are in 1/256 of a character, so 6000 is about 23 characters and 10000 about
        // 39.
        sheet.setColumnWidth(0, 6000);
        sheet.setColumnWidth(1, 10000);
        sheet.setColumnWidth(2, 4000);
        sheet.setColumnWidth(3, 6000);
        sheet.setColumnWidth(4, 6000);
        sheet.setColumnWidth(5, 3000);
        sheet.setColumnWidth(6, 9000);
        sheet.setColumnWidth(7, 9000);

        // Row 0 holds the headers, so row i holds record i - 1
        if(!isFiltered){
            // This branch is taken before any filter has run. If izinData is still null, as when
            // export is pressed before the first response, only the header row is written.
            JSONArray tempData = new JSONArray();
            if(izinData != null) {
                for (int i = 0; i < izinData.length(); i++) {
                    try {
                        tempData.put(izinData.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } try{
                    // One try wraps the whole loop, so a record missing any of the eight keys
                    // stops the export at that row. Earlier rows are kept and the file is still
                    // written.
                    for(int i = 1; i <= izinData.length(); i++){
                        HSSFRow row = sheet.createRow(i);

                        HSSFCell c1 = row.createCell(0);
                        HSSFCell c2 = row.createCell(1);
                        HSSFCell c3 = row.createCell(2);
                        HSSFCell c4 = row.createCell(3);
                        HSSFCell c5 = row.createCell(4);
                        HSSFCell c6 = row.createCell(5);
                        HSSFCell c7 = row.createCell(6);
                        HSSFCell c8 = row.createCell(7);

                        c1.setCellValue(tempData.getJSONObject(i - 1).getString("date"));
                        c2.setCellValue(tempData.getJSONObject(i - 1).getString("first_name"));
                        c3.setCellValue(tempData.getJSONObject(i - 1).getString("tipe"));
                        c4.setCellValue(tempData.getJSONObject(i - 1).getString("date_start"));
                        c5.setCellValue(tempData.getJSONObject(i - 1).getString("date_end"));
                        c6.setCellValue(tempData.getJSONObject(i - 1).getString("time_khusus"));
                        c7.setCellValue(tempData.getJSONObject(i - 1).getString("notes"));
                        c8.setCellValue(tempData.getJSONObject(i - 1).getString("notes_admin"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // This branch writes the last filter result, so after filtering the file matches what
            // the list shows.
            JSONArray tempData = new JSONArray();

            if(filteredData != null) {
                for (int i = 0; i < filteredData.length(); i++) {
                    try {
                        tempData.put(filteredData.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } try{
                    for(int i = 1; i <= filteredData.length(); i++){
                        HSSFRow row = sheet.createRow(i);

                        HSSFCell c1 = row.createCell(0);
                        HSSFCell c2 = row.createCell(1);
                        HSSFCell c3 = row.createCell(2);
                        HSSFCell c4 = row.createCell(3);
                        HSSFCell c5 = row.createCell(4);
                        HSSFCell c6 = row.createCell(5);
                        HSSFCell c7 = row.createCell(6);
                        HSSFCell c8 = row.createCell(7);

                        c1.setCellValue(tempData.getJSONObject(i - 1).getString("date"));
                        c2.setCellValue(tempData.getJSONObject(i - 1).getString("first_name"));
                        c3.setCellValue(tempData.getJSONObject(i - 1).getString("tipe"));
                        c4.setCellValue(tempData.getJSONObject(i - 1).getString("date_start"));
                        c5.setCellValue(tempData.getJSONObject(i - 1).getString("date_end"));
                        c6.setCellValue(tempData.getJSONObject(i - 1).getString("time_khusus"));
                        c7.setCellValue(tempData.getJSONObject(i - 1).getString("notes"));
                        c8.setCellValue(tempData.getJSONObject(i - 1).getString("notes_admin"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        FileOutputStream out = null;

        try {
            // The folder is made if it is absent. If it cannot be made, the FileOutputStream below
            // throws and the catch shows the failure toast.
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Report Izin");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String path = Environment.getExternalStorageDirectory().toString() + File.separator + "Report Izin";
            // The date string is the day as dd-MM-yyyy, then "_", then the time. For example, a
            // run at 14:05:09 gives a name ending "_14-05-09.xls".
            File file = new File(path, "Report Izin " + date + ".xls");
            out = new FileOutputStream(file);

            // Whether or not write succeeds, the stream is flushed and closed in the finally block
            // below.
            workbook.write(out);

            String message = "Report Generated at "+ Environment.getExternalStorageDirectory().toString() + File.separator + "Report Izin";
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch(IOException e){
            e.printStackTrace();

            pd.dismiss();
            Toast.makeText(this, "Report gagal dibuat", Toast.LENGTH_SHORT).show();
        } finally {
            if(out != null){
                try{
                    out.flush();
                    out.close();
                } catch(IOException e){
                    e.printStackTrace();
                }
            } pd.dismiss();
        }
    }

    /**
     * Fetches the member list for the session id and gives their first names to the name box as
     * suggestions. The text watcher is attached only on success, so typing filters only after this
     * request returns, and then only once izinData has loaded too. onCreate calls this once; a
     * second call would add another watcher.
     */
    private void loadUsers(){
        String dataUrl = apiConfig.getBaseUrl()+"absensi_lite/rest_lite/data_member";
        JsonArrayRequest jr = new JsonArrayRequest(
                Request.Method.GET,
                dataUrl+"?idhrd="+sessionPreferences.getString("id"),
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<String> names = new ArrayList<String>();

                        for(int i = 0; i < response.length(); i++) {
                            try {
                                // A member without first_name is skipped, and the remaining names
                                // keep the server's order.
                                names.add(response.getJSONObject(i).getString("first_name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity_list_izin.this, android.R.layout.simple_spinner_dropdown_item, names);

                        userFilterInput.setAdapter(adapter);
                        userFilterInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            // Runs filterData after every edit, including picking a suggestion,
                            // which puts that full name into the box.
                            public void afterTextChanged(Editable s) {
                                if(izinData != null) {
                                    filterData();
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    // On failure the name box gets no suggestions and no filtering; the dialog's
                    // OK only closes the dialog.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity_list_izin.this);

                        dialogBuilder.setMessage("Gagal terhubung ke server!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                        AlertDialog alert = dialogBuilder.create();
                        alert.setTitle("Error");
                        // Skipped while the activity is finishing, so no dialog is attached to a
                        // window that is being torn down.
                        if(!isFinishing()) {
                            alert.show();
                        }
                    }
                }
        );

        ApiUrls.requestQueue(this).add(jr);
    }

    /**
     * Called from the touch listeners on the root layout and on the list, so a touch on either
     * dismisses the soft keyboard.
     */
    protected void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Only the swipe listener installed after the first load calls this, so izinAdapter already
     * exists. After a 500 ms delay it refetches and shows the full set. The filter controls keep
     * their values but are not reapplied until one of them changes again.
     */
    public void refreshData(){
        final String dataUrl = apiConfig.getBaseUrl()+"absensi_lite/rest_lite/data_ijin";

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                JsonArrayRequest jr = new JsonArrayRequest(
                        Request.Method.GET,
                        dataUrl+"?idhrd="+sessionPreferences.getString("id"),

                        null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {

                                // izinData is replaced before the adapter is updated. Filters run
                                // after this use the new records, and the export reads them too.
                                izinData = response;
                                isFiltered = false;
                                izinAdapter.updateItems(response);
                                // The swipe spinner stops here on success and in the error path
                                // below. On failure the old records stay on screen.
                                refreshLayout.setRefreshing(false);

                            } },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                refreshLayout.setRefreshing(false);
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity_list_izin.this);

                                dialogBuilder.setMessage("Gagal terhubung ke server!")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                                AlertDialog alert = dialogBuilder.create();
                                alert.setTitle("Error");
                                if(!isFinishing()) {
                                    alert.show();
                                }
                            }
                        }
                );

                ApiUrls.requestQueue(activity_list_izin.this).add(jr);
            }}, 500);
    }

    /**
     * Sets up the UI in this order: action bar, session and API config, filter sheet, date
     * dialogs, export, list and refresh layout. It then schedules the first data request 500 ms
     * later. Both flags are set first so no listener ever unboxes a null Boolean.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isFiltered = false;
        initialSelectionDone = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_izin);

        ActionBar ab = getSupportActionBar();

        // With only DISPLAY_SHOW_CUSTOM set, abs_layout replaces the default title, and its
        // tvTitle and backAction are then found through the activity.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.abs_layout);

        final AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("List Izin");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The same store name and arguments must be used wherever the session id is written, or
        // getString("id") here will not find it.
        sessionPreferences = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        apiConfig = new ApiUrls();

        LayoutInflater inflater = LayoutInflater.from(this);
        filterView = inflater.inflate(R.layout.filter_izin, null);

        RelativeLayout parentLayout = findViewById(R.id.parent_layout);

        // Returns false so the touch still reaches child views after the keyboard is hidden.
        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);

                return false;
            }
        });

        final ProgressBar loadingBar = findViewById(R.id.absenLoad);
        loadingBar.setVisibility(View.VISIBLE);

        izinTypeSpinner = filterView.findViewById(R.id.izinList);
        userFilterInput = findViewById(R.id.userFilter);

        final ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
                this, R.layout.spinner_item, getResources().getStringArray(R.array.izin_list)
        );

        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        izinTypeSpinner.setAdapter(typeAdapter);

        // setAdapter makes an initial selection at position 0, which fires onItemSelected once.
        // The flag absorbs that call, so the first real pick refilters.
        izinTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback comes from the initial selection, not from the user
                if(!initialSelectionDone){
                    initialSelectionDone = true;
                } else {
                    if (izinData != null) {
                        filterData();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Started before the data request is scheduled. The two may return in either order,
        // because the watcher checks izinData before filtering.
        loadUsers();

        startDatePickerView = inflater.inflate(R.layout.datepicker_layout, null);
        endDatePickerView = inflater.inflate(R.layout.datepicker_layout, null);

        // Formats today's date into dateToText; the date texts themselves start with whatever the
        // filter layout defines.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String dateToText = sdf.format(new Date());

        startDateText = filterView.findViewById(R.id.startText);

        endDateText = filterView.findViewById(R.id.endText);

        startDateDialogBuilder = new AlertDialog.Builder(this);
        startDateDialogBuilder.setView(startDatePickerView);

        // The dialog cannot be cancelled and has only OK, so closing it always writes a date and
        // refilters once data exists.
        startDateDialogBuilder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is dd-MM-yyyy. For example, getMonth() 2 and getDayOfMonth() 5
                        // give "05-03-" followed by the year, which filterData parses.
                        String month = "" + (startDatePicker.getMonth()+1);
                        String day = "" + startDatePicker.getDayOfMonth();

                        if((startDatePicker.getMonth()+1) < 10){
                            month = "0" + (startDatePicker.getMonth()+1);
                        }
                        if(startDatePicker.getDayOfMonth() < 10){
                            day = "0" + startDatePicker.getDayOfMonth();
                        }

                        startDateText.setText(day+"-"+month+"-"+startDatePicker.getYear());

                        if(izinData != null) {
                            filterData();
                        }

                        dialog.cancel();
                    }
                });

        startDateDialog = startDateDialogBuilder.create();

        endDateDialogBuilder = new AlertDialog.Builder(this);
        endDateDialogBuilder.setView(endDatePickerView);

        endDateDialogBuilder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Same padding as the start handler: a month or day below 10 gets a leading
                    // zero so the text stays dd-MM-yyyy.
                    public void onClick(DialogInterface dialog, int id) {
                        String month = "" + (endDatePicker.getMonth()+1);
                        String day = "" + endDatePicker.getDayOfMonth();

                        if((endDatePicker.getMonth()+1) < 10){
                            month = "0" + (endDatePicker.getMonth()+1);
                        }
                        if(endDatePicker.getDayOfMonth() < 10){
                            day = "0" + endDatePicker.getDayOfMonth();
                        }

                        endDateText.setText(day+"-"+month+"-"+endDatePicker.getYear());

                        if(izinData != null) {
                            filterData();
                        }

                        dialog.cancel();
                    }
                });

        endDateDialog = endDateDialogBuilder.create();

        // The pickers are looked up after the dialogs are built. That order works because the OK
        // handlers read these fields only when clicked.
        startDatePicker = startDatePickerView.findViewById(R.id.datePick);
        endDatePicker = endDatePickerView.findViewById(R.id.datePick);

        // GET LAYOUT FILTER //
        startDateLayout = filterView.findViewById(R.id.filterDateStart);
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDateDialog.show();
            }
        });
        endDateLayout = filterView.findViewById(R.id.filterDateEnd);
        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDateDialog.show();
            }
        });

        // Export can run before data arrives; then izinData is null and isFiltered false, giving a
        // header-only file.
        FloatingActionButton exportButton = findViewById(R.id.export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportReport();
            }
        });

        izinRecyclerView = findViewById(R.id.listIjin);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim_slide_from_bottom);

        izinRecyclerView.setLayoutAnimation(controller);
        izinRecyclerView.setLayoutManager(layoutManager);
        izinRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);

                return false;
            }
        });

        refreshLayout = findViewById(R.id.refreshLayout);

        // Holds filterView, so the type spinner and date rows are reachable only while this sheet
        // is open, while the name box stays on the main screen.
        final BottomSheetDialog bsd = new BottomSheetDialog(this);
        bsd.setContentView(filterView);
        
        ImageView filterButton = findViewById(R.id.filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bsd.show();
            }
        });

        final String dataUrl = apiConfig.getBaseUrl()+"absensi_lite/rest_lite/data_ijin";

        Handler h = new Handler();
        // The first load runs 500 ms after onCreate, using the same URL and query as refreshData.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                JsonArrayRequest jr = new JsonArrayRequest(
                        Request.Method.GET,
                        dataUrl+"?idhrd="+sessionPreferences.getString("id"),

                        null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {

                                // Set in the same callback as the adapter below, so once izinData
                                // is non-null, izinAdapter also exists, which the filter guards
                                // rely on.
                                izinData = response;

                                izinAdapter = new IjinAdapter(response, activity_list_izin.this);

                                izinRecyclerView.setAdapter(izinAdapter);
                                izinRecyclerView.scheduleLayoutAnimation();

                                // Registered only here, so refreshData cannot run before the
                                // adapter exists. If this first load fails, swiping never triggers
                                // a refresh.
                                refreshLayout.setOnRefreshListener(
                                        new SwipeRefreshLayout.OnRefreshListener() {
                                            @Override
                                            public void onRefresh() {
                                                refreshData();
                                            }
                                        }
                                );

                                // Hides the loading bar only while the activity is still alive;
                                // the list itself was already filled above.
                                if(!isFinishing()) {
                                    loadingBar.setVisibility(View.INVISIBLE);
                                }

                            } },
                        new Response.ErrorListener() {
                            // Unlike the failure path in refreshData, pressing OK here closes the
                            // activity, because no list was ever loaded to fall back on.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity_list_izin.this);

                                dialogBuilder.setMessage("Gagal terhubung ke server!")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        });

                                AlertDialog alert = dialogBuilder.create();
                                alert.setTitle("Error");
                                if(!isFinishing()) {
                                    loadingBar.setVisibility(View.INVISIBLE);
                                    alert.show();
                                }
                            }
                        }
                );

                ApiUrls.requestQueue(activity_list_izin.this).add(jr);
            }}, 500);
    }
}
