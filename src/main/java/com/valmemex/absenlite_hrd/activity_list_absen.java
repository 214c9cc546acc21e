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
import android.util.Log;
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

/**
 * This screen lists attendance entries from the server and filters them by date range, name and
 * status. It exports the current list to an .xls file with one row per date and employee.
 */
public class activity_list_absen extends AppCompatActivity {

    RecyclerView recyclerView;
    AbsenAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    View filterView;

    /**
     * allAbsen is null until the first load answers, and filteredAbsen stays null until the first
     * filter run.
     */
    JSONArray allAbsen, filteredAbsen;
    Boolean spinnerReady = false, filterActive = false;

    Spinner statusSpinner;
    AutoCompleteTextView nameFilter;

    LinearLayout startDateLayout, endDateLayout;

    AlertDialog.Builder startDialogBuilder, endDialogBuilder;
    AlertDialog startDialog, endDialog;
    View startPickerView, endPickerView;
    DatePicker startDatePicker, endDatePicker;
    TextView startText, endText;

    SecurePreferences prefs;

    ApiUrls baseUrlProvider;

    //untuk export ke excel
    private void exportReport(){
        String sheetName = "Sheet 1";//name of sheet
        ProgressDialog progress = ProgressDialog.show(activity_list_absen.this, "", "Generating", true);
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet(sheetName) ;

        HSSFRow row = sheet.createRow(0);

        //set tanggal dengan format ini
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        // This pattern has no slashes or colons, so it can go into a file name; the name changes
        // once per second.
        String curTime = format.format(new Date());

        //list judul judul header
        String[] header = {"Tanggal", "Nama Karyawan", "Absen Masuk", "Absen Keluar", "Mulai Istirahat", "Selesai Istirahat"};
        //style untuk judul header
        HSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);

        //buat judul header
        for (int i = 0; i < header.length; i++){
            HSSFCell cell  = row.createCell(i);
            cell.setCellValue(header[i]);
            cell.setCellStyle(cellStyle);
        }

        //atur lebar colomn setiap cell dengan ukuran tertentu
        sheet.setColumnWidth(0, 4000);
        // POI widths are in 1/256 of a character, so 4000 fits about 15 characters for the date,
        // 10000 about 39 for the name, and 6000 about 23 for each time.
        sheet.setColumnWidth(1, 10000);
        sheet.setColumnWidth(2, 6000);
        sheet.setColumnWidth(3, 6000);
        sheet.setColumnWidth(4, 6000);
        sheet.setColumnWidth(5, 6000);

        // Once any filter has run, the export reads filteredAbsen; before that it reads the full
        // list loaded from the server.
        if (!filterActive){
            //isi tanggal dan nama yang sama dalam array baru
            //untuk isi cell setiap tanggal yang sama beserta namanya
            JSONArray remaining = new JSONArray();
            for(int i = 0; i<allAbsen.length(); i++){
                try {
                    remaining.put(allAbsen.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //atur posisi row untuk data absennya
            row = sheet.createRow(1);

            HSSFCell dateCell = row.createCell(0);
            HSSFCell nameCell = row.createCell(1);
            HSSFCell inCell = row.createCell(2);
            HSSFCell outCell = row.createCell(3);
            HSSFCell breakInCell = row.createCell(4);
            HSSFCell breakOutCell = row.createCell(5);

            //String untuk patokan apakah data yang ada d baris selanjutnya sama dengan tanggal dan nama ini apa bukan
            try {
                // On an empty list this throws JSONException, which the catch below absorbs, so
                // the file keeps only the header row.
                String targetDate = remaining.getJSONObject(0).getString("date");
                String targetName = remaining.getJSONObject(0).getString("name");

                //set tanggal dan nama untuk data paling pertama
                dateCell.setCellValue(remaining.getJSONObject(0).getString("date"));
                nameCell.setCellValue(remaining.getJSONObject(0).getString("name"));

                //variable baru untuk ukur posisi row terbaru, karena di awal sudah ada data row 1 maka hitungannya mulai dari 1
                int rowCount = 1;

                // Each pass handles the date and name of the first remaining entry. The inner loop
                // then removes every entry with that pair, so the list shrinks on every pass until
                // it is empty.
                while (remaining.length() > 0){
                    //cek apakah tanggal di row tersebut sama dengan patokan
                    if (!remaining.getJSONObject(0).getString("date").equals(targetDate)){
                        //kalau beda, buat row baru
                        rowCount++;
                        // A new date also resets the name target, so the name test starts fresh
                        // for that date.
                        targetName = remaining.getJSONObject(0).getString("name");
                        targetDate = remaining.getJSONObject(0).getString("date");
                        row = sheet.createRow(rowCount);

                        dateCell = row.createCell(0);
                        nameCell = row.createCell(1);
                        inCell = row.createCell(2);
                        outCell = row.createCell(3);
                        breakInCell = row.createCell(4);
                        breakOutCell = row.createCell(5);


                        dateCell.setCellValue(remaining.getJSONObject(0).getString("date"));
                        nameCell.setCellValue(remaining.getJSONObject(0).getString("name"));
                    }
                    else {
                        //kalau sama, cek apakah nama sama dengan patokan
                        //kalau nama sama, langsung input data sesuai categori dan waktu nya
                        if (!remaining.getJSONObject(0).getString("name").equals(targetName)){
                            //kalau nama beda, buat row baru dan masukin nama sesuai dengan nama di array;
                            //kategori data dicatat per karyawan yang sama ditanggal sesuai patokan nama karyawan
                            //jadi kalau nama beda, row dibuat baru
                            rowCount++;
                            targetName = remaining.getJSONObject(0).getString("name");
                            row = sheet.createRow(rowCount);

                            dateCell = row.createCell(0);
                            nameCell = row.createCell(1);
                            inCell = row.createCell(2);
                            outCell = row.createCell(3);
                            breakInCell = row.createCell(4);
                            breakOutCell = row.createCell(5);


                            dateCell.setCellValue(remaining.getJSONObject(0).getString("date"));
                            nameCell.setCellValue(remaining.getJSONObject(0).getString("name"));
                        }
                    }
                    //masukin data yang tanggal dan nama nya sama
                    //keluarin dari array data yang sudah sama
                    for (int i=0; i<remaining.length(); i++){
                        if (remaining.getJSONObject(i).getString("date").equals(targetDate) && remaining.getJSONObject(i).getString("name").equals(targetName)){
                            switch (remaining.getJSONObject(i).getString("status")){
                                case "in":
                                    inCell.setCellValue(remaining.getJSONObject(i).getString("time"));
                                    break;
                                case "out":
                                    outCell.setCellValue(remaining.getJSONObject(i).getString("time"));
                                    break;
                                case "breakin":
                                    breakInCell.setCellValue(remaining.getJSONObject(i).getString("time"));
                                    break;
                                case "breakout":
                                    breakOutCell.setCellValue(remaining.getJSONObject(i).getString("time"));
                                    break;
                            }
                            remaining.remove(i);
                            // Removing shifts the next entry into index i, and stepping back keeps
                            // that entry from being skipped.
                            i--;
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            //isi tanggal dan nama yang sama dalam array baru
            //untuk isi cell setiap tanggal yang sama beserta namanya
            JSONArray remaining = new JSONArray();
            // This is the same grouping as above, run over the filtered list.
            for(int i = 0; i<filteredAbsen.length(); i++){
                try {
                    remaining.put(filteredAbsen.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //atur posisi row untuk data absennya
            row = sheet.createRow(1);

            HSSFCell dateCell = row.createCell(0);
            HSSFCell nameCell = row.createCell(1);
            HSSFCell inCell = row.createCell(2);
            HSSFCell outCell = row.createCell(3);
            HSSFCell breakInCell = row.createCell(4);
            HSSFCell breakOutCell = row.createCell(5);

            //String untuk patokan apakah data yang ada d baris selanjutnya sama dengan tanggal dan nama ini apa bukan
            try {
                String targetDate = remaining.getJSONObject(0).getString("date");
                String targetName = remaining.getJSONObject(0).getString("name");

                //set tanggal dan nama untuk data paling pertama
                dateCell.setCellValue(remaining.getJSONObject(0).getString("date"));
                nameCell.setCellValue(remaining.getJSONObject(0).getString("name"));

                //variable baru untuk ukur posisi row terbaru, karena di awal sudah ada data row 1 maka hitungannya mulai dari 1
                int rowCount = 1;

                while (remaining.length() > 0){
                    //cek apakah tanggal di row tersebut sama dengan patokan
                    if (!remaining.getJSONObject(0).getString("date").equals(targetDate)){
                        //kalau beda, buat row baru
                        rowCount++;
                        targetName = remaining.getJSONObject(0).getString("name");
                        targetDate = remaining.getJSONObject(0).getString("date");
                        row = sheet.createRow(rowCount);

                        dateCell = row.createCell(0);
                        nameCell = row.createCell(1);
                        inCell = row.createCell(2);
                        outCell = row.createCell(3);
                        breakInCell = row.createCell(4);
                        breakOutCell = row.createCell(5);


                        dateCell.setCellValue(remaining.getJSONObject(0).getString("date"));
                        nameCell.setCellValue(remaining.getJSONObject(0).getString("name"));
                    }
                    else {
                        //kalau sama, cek apakah nama sama dengan patokan
                        //kalau nama sama, langsung input data sesuai categori dan waktu nya
                        if (!remaining.getJSONObject(0).getString("name").equals(targetName)){
                            //kalau nama beda, buat row baru dan masukin nama sesuai dengan nama di array;
                            //kategori data dicatat per karyawan yang sama ditanggal sesuai patokan nama karyawan
                            //jadi kalau nama beda, row dibuat baru
                            rowCount++;
                            targetName = remaining.getJSONObject(0).getString("name");
                            row = sheet.createRow(rowCount);

                            dateCell = row.createCell(0);
                            nameCell = row.createCell(1);
                            inCell = row.createCell(2);
                            outCell = row.createCell(3);
                            breakInCell = row.createCell(4);
                            breakOutCell = row.createCell(5);


                            dateCell.setCellValue(remaining.getJSONObject(0).getString("date"));
                            nameCell.setCellValue(remaining.getJSONObject(0).getString("name"));
                        }
                    }
                    //masukin data yang tanggal dan nama nya sama
                    //keluarin dari array data yang sudah sama
                    for (int i=0; i<remaining.length(); i++){
                        if (remaining.getJSONObject(i).getString("date").equals(targetDate) && remaining.getJSONObject(i).getString("name").equals(targetName)){
                            Log.d("Data absen", remaining.getJSONObject(i).getString("date") + remaining.getJSONObject(i).getString("name"));
                            switch (remaining.getJSONObject(i).getString("status")){
                                case "in":
                                    inCell.setCellValue(remaining.getJSONObject(i).getString("time"));
                                    break;
                                case "out":
                                    outCell.setCellValue(remaining.getJSONObject(i).getString("time"));
                                    break;
                                case "breakin":
                                    breakInCell.setCellValue(remaining.getJSONObject(i).getString("time"));
                                    break;
                                case "breakout":
                                    breakOutCell.setCellValue(remaining.getJSONObject(i).getString("time"));
                                    break;
                            }
                            remaining.remove(i);
                            i--;
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fileOut = null;
        try {

            // The folder sits under the external storage root, and mkdirs also creates any missing
            // parent.
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Report Absen");

            if (!folder.exists()) {
                folder.mkdirs();
            }
            String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "Report Absen";
            File file = new File(filePath, "Report Absen " + curTime + ".xls");
            fileOut = new FileOutputStream(file);
            wb.write(fileOut);

            Toast.makeText(activity_list_absen.this, "Report Generated at " + Environment.getExternalStorageDirectory().toString() + File.separator + "Report Absen", Toast.LENGTH_SHORT).show();
        } catch (IOException ex) {
            ex.printStackTrace();
            progress.dismiss();
            Toast.makeText(activity_list_absen.this, "Report gagal dibuat", Toast.LENGTH_SHORT).show();
        } finally {
            // fileOut stays null if the stream could not be opened, and then there is nothing to
            // close.
            if (fileOut != null) {
                try {
                    fileOut.flush();
                    fileOut.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            progress.dismiss();
        }
    }

    //untuk melakukan filter ke data yang ada di recycler berdasarkan date picker dan/atau status spinner
    private void filterData(){
        // From here on the export reads filteredAbsen, until a refresh shows the full list again.
        filterActive = true;
        //untuk show loading
        ProgressDialog progress = ProgressDialog.show(activity_list_absen.this, "", "Loading", true);

        // This array is indexed by spinner position, so absen_code must list status codes in the
        // same order as absen_list. Position 0 means all statuses, and its code is never read.
        String[] absenCode = getResources().getStringArray(R.array.absen_code);

        //array baru untuk isi data absen dengan tanggal dan nama karyawan yang sudah terfilter
        filteredAbsen = new JSONArray();

        //untuk set format tanggal
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

        //untuk simpan tanggal awal dan akhir
        Date startDate = new Date();
        // A date that is not chosen keeps the current moment, but the check below skips the range
        // in that case anyway.
        Date endDate = new Date();

        try {
            //cek apakah tanggal sudah dipilih, kalau tangal masih belum maka belum perlu diparsing ke bentuk date
            if(!startText.getText().toString().equals("Tanggal Mulai")){
                startDate = format.parse(startText.getText().toString());
            }
            //cek apakah tanggal sudah dipilih, kalau tangal masih belum maka belum perlu diparsing ke bentuk date
            if (!endText.getText().toString().equals("Tanggal Selesai")){
                endDate = format.parse(endText.getText().toString());
            }
        }
        catch (ParseException e){
            e.printStackTrace();
        }

        // The loop always starts from the full list, so changing one filter re-applies all of them
        // together.
        for (int i=0; i<allAbsen.length(); i++){
            try {
                //set tanggal untuk tanggal absen yang diperiksa
                Date date = format.parse(allAbsen.getJSONObject(i).getString("date"));
                //pengecekan apakah tanggal absen melebih kurang dari tanggal awal dan akhir
                if ((!date.before(startDate) && !date.after(endDate)) || startText.getText().toString().equals("Tanggal Mulai") || endText.getText().toString().equals("Tanggal Selesai")){
                    //cek apakah nama kosong
                    if (nameFilter.getText().toString().equals("")){
                        //kalau kosong cukup cek statusnya
                        if(statusSpinner.getSelectedItemPosition() == 0){
                            filteredAbsen.put(allAbsen.getJSONObject(i));
                        }
                        else{
                            //kalau bukan maka harus cek nama kategori nya
                            if (allAbsen.getJSONObject(i).getString("status").equals(absenCode[statusSpinner.getSelectedItemPosition()])){
                                filteredAbsen.put(allAbsen.getJSONObject(i));
                            }
                        }
                    }
                    //kalau nama tidak kosong maka nama harus ditcek juga
                    else if (allAbsen.getJSONObject(i).getString("name").toLowerCase().contains(nameFilter.getText().toString().toLowerCase())){
                        //cek status categori
                        if(statusSpinner.getSelectedItemPosition() == 0){
                            filteredAbsen.put(allAbsen.getJSONObject(i));
                        }
                        else{
                            //kalau bukan maka harus cek nama kategori nya
                            if (allAbsen.getJSONObject(i).getString("status").equals(absenCode[statusSpinner.getSelectedItemPosition()])){
                                filteredAbsen.put(allAbsen.getJSONObject(i));
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //pengisian ke recycler view
        adapter.setData(filteredAbsen);
        progress.dismiss();
    }
    //untuk load kata kata di dropdown atau autocomplete nama nya (auto suggestion user yang bersangkutan dengan input user)
    private void loadUserNames(){
        // This fetches member names for the autocomplete; idhrd is the id stored in the session
        // preferences.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, baseUrlProvider.getBaseUrl()+"absensi_lite/rest_lite/data_member?idhrd=" + prefs.getString("id"), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                //untuk load data nama ke adaptor autocomplete
                ArrayList<String> name = new ArrayList<>();
                for (int i=0; i<response.length(); i++){
                    try {
                        // An entry without first_name is skipped, and the remaining names are
                        // still offered.
                        name.add(response.getJSONObject(i).getString("first_name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity_list_absen.this,
                        android.R.layout.simple_spinner_dropdown_item, name);

                nameFilter.setAdapter(adapter);

                // The watcher is attached only after the names arrive, so text typed before then
                // does not run a filter.
                nameFilter.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The list comes from a separate request and may not have answered yet.
                        if (allAbsen != null) {
                            filterData();
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //tampilkan dialog gagal terhubung ke server
                AlertDialog.Builder dialog_empty = new AlertDialog.Builder(activity_list_absen.this);
                dialog_empty.setMessage("Gagal terhubung ke server!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog = dialog_empty.create();
                dialog.setTitle("Error");
                // The dialog is not shown on a finishing activity, since its window may be going
                // away.
                if (!activity_list_absen.this.isFinishing())
                    dialog.show();
            }
        });
        ApiUrls.requestQueue(activity_list_absen.this).add(request);
    }

    //untuk hide keyboard kalau misalnya menekan di recycler
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //untuk refresh halaman ini
    public void refreshData(){
        //pengaturan url beserta id hrd
        String url = baseUrlProvider.getBaseUrl()+"absensi_lite/rest_lite/data_absensi";

        // The Handler posts to the calling thread's looper, and the request goes out 500 ms later.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url+"?idhrd="+prefs.getString("id"), null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        //load data absen ke array jsonnya
                        allAbsen = response;
                        filterActive = false;

                        //load data ke recycler view
                        adapter.setData(response);

                        swipeRefresh.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefresh.setRefreshing(false);
                        //tampilkan dialog gagal terhubung ke server
                        AlertDialog.Builder dialog_empty = new AlertDialog.Builder(activity_list_absen.this);
                        dialog_empty.setMessage("Gagal terhubung ke server!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        AlertDialog dialog = dialog_empty.create();
                        dialog.setTitle("Error");
                        if (!activity_list_absen.this.isFinishing())
                            dialog.show();
                    }
                });
                ApiUrls.requestQueue(activity_list_absen.this).add(request);
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_absen);

        //tampilkan layout custom di actionbar
        ActionBar ab = getSupportActionBar();
        // Only the custom view shows, so the title and back button come from abs_layout.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.abs_layout);

        //agar title dari nama activity ini bisa diganti
        AppCompatTextView tv = findViewById(R.id.tvTitle);
        tv.setText("List Absensi");

        //fitur button back di actionbar
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //secure preferences untuk ambil data id hrd
        prefs = new SecurePreferences(activity_list_absen.this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        //url absensi
        baseUrlProvider = new ApiUrls();

        RelativeLayout parent = findViewById(R.id.parent_layout);
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                // Returning false leaves the touch to the views underneath, so taps and scrolling
                // still work after the keyboard hides.
                return false;
            }
        });

        //loading
        ProgressBar progressBar = findViewById(R.id.absenLoad);
        progressBar.setVisibility(View.VISIBLE);

        //filter absen
        filterView = LayoutInflater.from(this).inflate(R.layout.filter_absen, null);
        statusSpinner = filterView.findViewById(R.id.absenList);
        nameFilter = findViewById(R.id.userFilter);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(activity_list_absen.this, R.layout.spinner_item, getResources().getStringArray(R.array.absen_list));
        filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        statusSpinner.setAdapter(filterAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its initial selection after the adapter is set. That first
                // call is skipped so that opening the screen does not run a filter.
                if (!spinnerReady){
                    spinnerReady = true;
                }
                else {
                    //kalau tidak null maka artinya data absensi sudah di parsing dan load
                    if (allAbsen != null){
                        filterData();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //load nama nama user untuk auto completetextview
        loadUserNames();

        //init dialog date picker untuk tanggal mulai dan selesai
        startPickerView = LayoutInflater.from(this).inflate(R.layout.datepicker_layout, null);
        endPickerView = LayoutInflater.from(this).inflate(R.layout.datepicker_layout, null);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String currentDateandTime = sdf.format(new Date());

        startText = filterView.findViewById(R.id.startText);
        endText = filterView.findViewById(R.id.endText);

        startDialogBuilder = new AlertDialog.Builder(activity_list_absen.this);
        startDialogBuilder.setView(startPickerView);
        // The dialog is not cancelable, so the picker closes only through OK, which always writes
        // a date.
        startDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The text comes out as dd-MM-yyyy, the format filterData parses. For example, day
                // of month 5 in month index 2 gives "05-03-" followed by the year.
                String month = ""+(startDatePicker.getMonth() + 1);
                String day = ""+startDatePicker.getDayOfMonth();

                // getMonth is zero-based, hence the +1; single digits are padded to two so the
                // text matches dd-MM.
                if ((startDatePicker.getMonth() + 1) < 10) {
                    month = "0"+(startDatePicker.getMonth() + 1);
                }
                if (startDatePicker.getDayOfMonth() < 10){
                    day = "0" + startDatePicker.getDayOfMonth();
                }
                startText.setText(day + "-" + month + "-" + startDatePicker.getYear());

                if (allAbsen != null) {
                    filterData();
                }

                dialog.cancel();
            }
        });
        startDialog = startDialogBuilder.create();

        //dialog untuk tanggal akhir
        endDialogBuilder = new AlertDialog.Builder(activity_list_absen.this);
        endDialogBuilder.setView(endPickerView);
        endDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // This follows the same layout as the start dialog, giving dd-MM-yyyy.
                String month = ""+(endDatePicker.getMonth() + 1);
                String day = ""+endDatePicker.getDayOfMonth();

                if ((endDatePicker.getMonth() + 1) < 10) {
                    month = "0"+(endDatePicker.getMonth() + 1);
                }
                if (endDatePicker.getDayOfMonth() < 10){
                    day = "0" + endDatePicker.getDayOfMonth();
                }
                endText.setText(day + "-" + month + "-" + endDatePicker.getYear());

                if (allAbsen != null) {
                    filterData();
                }

                dialog.cancel();
            }
        });
        endDialog = endDialogBuilder.create();

        // The OK handlers read these fields only when clicked, so assigning them after the dialogs
        // are built works. Both views inflate the same layout, so each lookup is scoped to its own
        // view.
        startDatePicker = startPickerView.findViewById(R.id.datePick);
        endDatePicker = endPickerView.findViewById(R.id.datePick);

        startDateLayout = filterView.findViewById(R.id.filterDateStart);
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDialog.show();
            }
        });
        endDateLayout = filterView.findViewById(R.id.filterDateEnd);
        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.show();
            }
        });

        //recycler view
        recyclerView = findViewById(R.id.listAbsen);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim_slide_from_bottom);
        recyclerView.setLayoutManager(manager);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                // Returning false lets the list still scroll and take taps.
                return false;
            }
        });

        //swipe refresh
        swipeRefresh = findViewById(R.id.refreshLayout);

        //bottom sheet dialog untuk filter absen
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(filterView);

        ImageView arrowFilter = findViewById(R.id.filter);
        arrowFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show filter absen
                bottomSheetDialog.show();
            }
        });

        //fab untuk export ke excel
        FloatingActionButton fab = findViewById(R.id.export);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to export until the list has loaded.
                if (allAbsen != null) {
                    exportReport();
                }
            }
        });

        //pengaturan url beserta id hrd
        String url = baseUrlProvider.getBaseUrl()+"absensi_lite/rest_lite/data_absensi";

        // onCreate runs on the main thread, so this Handler posts the delayed load back onto it.
        Handler handler = new Handler();

        //load data absen setelah jeda 500 ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url+"?idhrd="+prefs.getString("id"), null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        //load data absen ke array jsonnya
                        allAbsen = response;

                        //load data ke recycler view
                        adapter = new AbsenAdapter(response, activity_list_absen.this);

                        // The adapter is created only here, so any call to adapter.setData must
                        // come after this response.
                        recyclerView.setAdapter(adapter);

                        recyclerView.scheduleLayoutAnimation();

                        //fitur swipe refresh
                        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                refreshData();
                            }
                        });

                        // Views are left alone once the activity is finishing.
                        if (!activity_list_absen.this.isFinishing()) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //tampilkan dialog gagal terhubung ke server
                        AlertDialog.Builder dialog_empty = new AlertDialog.Builder(activity_list_absen.this);
                        dialog_empty.setMessage("Gagal terhubung ke server!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // When the first load fails there is no list to show, so
                                        // OK closes the screen.
                                        finish();
                                    }
                                });
                        AlertDialog dialog = dialog_empty.create();
                        dialog.setTitle("Error");
                        if (!activity_list_absen.this.isFinishing()) {
                            progressBar.setVisibility(View.INVISIBLE);
                            dialog.show();
                        }
                    }
                });
                ApiUrls.requestQueue(activity_list_absen.this).add(request);
            }
        }, 500);
    }
}
