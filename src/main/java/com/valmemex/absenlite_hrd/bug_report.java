package com.valmemex.absenlite_hrd;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a bug report with the signed-in account's id. Closes once the server stores it.
 */
public class bug_report extends AppCompatActivity {

    EditText etReport;
    SecurePreferences prefs;
    ApiUrls apiConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Bug Report");
        ((ImageView) findViewById(R.id.backAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        apiConfig = new ApiUrls();
        prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        etReport = (EditText) findViewById(R.id.reportTxt);

        ((Button) findViewById(R.id.sendBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!etReport.getText().toString().equals("")) {
                    sendReport();
                } else {
                    Toast.makeText(bug_report.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendReport() {
        final ProgressDialog progress = ProgressDialog.show(bug_report.this, "", "Connecting", true);
        String url = apiConfig.getBaseUrl() + "absensi_lite/rest_lite/save_bug_report";

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getString("error").equals("no")) {
                        Toast.makeText(bug_report.this, "Sukses", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(bug_report.this, obj.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!isFinishing()) {
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(bug_report.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    progress.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", prefs.getString("id"));
                params.put("report", etReport.getText().toString());
                return params;
            }
        };
        Volley.newRequestQueue(bug_report.this).add(sr);
    }
}
