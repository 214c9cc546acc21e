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
 * Changes the signed-in HRD user's own password; the server checks the old one.
 */
public class changepass_hrd extends AppCompatActivity {

    EditText etOld, etNew, etRepeat;
    SecurePreferences prefs;
    ApiUrls apiConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass_hrd);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Ganti Password");
        ((ImageView) findViewById(R.id.backAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        apiConfig = new ApiUrls();
        prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        etOld = (EditText) findViewById(R.id.oldPassword);
        etNew = (EditText) findViewById(R.id.newPassword);
        etRepeat = (EditText) findViewById(R.id.retypePassword);

        ((Button) findViewById(R.id.saveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etOld.getText().toString().equals("") || etNew.getText().toString().equals("")
                        || etRepeat.getText().toString().equals("")) {
                    Toast.makeText(changepass_hrd.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else if (!etNew.getText().toString().equals(etRepeat.getText().toString())) {
                    Toast.makeText(changepass_hrd.this, "Password dan Re-Type Password tidak sama", Toast.LENGTH_SHORT).show();
                } else {
                    savePassword();
                }
            }
        });
    }

    private void savePassword() {
        final ProgressDialog progress = ProgressDialog.show(changepass_hrd.this, "", "Connecting", true);
        String url = apiConfig.getBaseUrl() + "absensi_lite/rest_lite/change_password_hrd";

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getString("error").equals("no")) {
                        Toast.makeText(changepass_hrd.this, "Sukses", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(changepass_hrd.this, obj.getString("error_detail"), Toast.LENGTH_SHORT).show();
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
                Toast.makeText(changepass_hrd.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    progress.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", prefs.getString("id"));
                params.put("old_password", etOld.getText().toString());
                params.put("new_password", etNew.getText().toString());
                return params;
            }
        };
        Volley.newRequestQueue(changepass_hrd.this).add(sr);
    }
}
