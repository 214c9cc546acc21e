/*
 * Builds the home screen once a session is stored: the title shows the company name, a menu opens
 * the five management screens, and two lists are filled from the server using the HRD id saved at
 * login. loadAbsenHariIni fetches today's attendance and installs a new adapter on each reply.
 * refreshIjin fetches the leave requests and, after its first reply, feeds new data into the same
 * IzinAdapter, which calls refreshIjin again after each decision. When the launching intent
 * carries a "tipe" extra, the matching list screen is started on top, while this screen still
 * loads its own data.
 */
package com.valmemex.absenlite_hrd;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * Home screen: who clocked in today, the leave requests to decide, and the menu. A "tipe" extra
 * ("izin" or "absen", handed on from a notification) opens the matching list right away.
 */
public class main_activity extends AppCompatActivity {

    SecurePreferences sessionPrefs;
    ApiUrls apiConfig;

    RecyclerView absenList, izinList;
    EmployeeListAdapter employeeAdapter;
    IzinAdapter izinAdapter;

    /** Menu screens in the icon order of NavMenuAdapter. */
    static final Class<?>[] MENU_SCREENS = {activity_list_user.class, activity_shift.class,
            activity_list_izin.class, activity_list_absen.class, hrd_info.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar abar = getSupportActionBar();
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(R.layout.abs_layout);

        apiConfig = new ApiUrls();
        sessionPrefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        ((TextView) findViewById(R.id.tvTitle)).setText(sessionPrefs.getString("nama_perusahaan"));
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        absenList = findViewById(R.id.absenList);
        absenList.setLayoutManager(new LinearLayoutManager(this));
        izinList = findViewById(R.id.izinList);
        izinList.setLayoutManager(new LinearLayoutManager(this));

        ListView menu = findViewById(R.id.menuList);
        // The five labels must stay in the order of MENU_SCREENS, because a tap is mapped to a
        // screen only by its position.
        menu.setAdapter(new NavMenuAdapter(this, new ArrayList<>(Arrays.asList(
                "Karyawan", "Shift", "Izin", "Absensi", "Pengaturan"))));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes MENU_SCREENS directly: 0 opens activity_list_user and 4 opens
                // hrd_info.
                startActivity(new Intent(main_activity.this, MENU_SCREENS[position]));
            }
        });

        // The extra is null on a normal launch; equals is called on the literals, so null matches
        // neither branch.
        String tipe = getIntent().getStringExtra("tipe");
        if ("izin".equals(tipe)) {
            startActivity(new Intent(this, activity_list_izin.class));
        } else if ("absen".equals(tipe)) {
            startActivity(new Intent(this, activity_list_absen.class));
        }

        // Both requests are queued together and their replies can arrive in either order, each
        // filling only its own list.
        loadAbsenHariIni();
        refreshIjin();
    }

    private void loadAbsenHariIni() {
        String url = apiConfig.getBaseUrl() + "absensi_lite/rest_lite/absen_hari_ini?idhrd=" + sessionPrefs.getString("id");
        ApiUrls.requestQueue(this).add(new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        employeeAdapter = new EmployeeListAdapter(response, main_activity.this);
                        // This method builds a fresh adapter each time it is called, replacing
                        // whatever the list held before.
                        absenList.setAdapter(employeeAdapter);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list keeps what it already showed, which is nothing on
                        // the first load; only a debug log records the error.
                        Log.d("Error", "" + error.getMessage());
                    }
                }));
    }

    /** Reloads the leave requests; IzinAdapter calls it after a decision. */
    public void refreshIjin() {
        String url = apiConfig.getBaseUrl() + "absensi_lite/rest_lite/data_ijin?idhrd=" + sessionPrefs.getString("id");
        ApiUrls.requestQueue(this).add(new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Only the first reply creates the adapter; later ones, such as those
                        // after a decision, go through setItems on the same instance.
                        if (izinAdapter == null) {
                            izinAdapter = new IzinAdapter(response, main_activity.this);
                            izinList.setAdapter(izinAdapter);
                        } else {
                            izinAdapter.setItems(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error", "" + error.getMessage());
                    }
                }));
    }
}
