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
 * Sets a new password for the employee in the "id_user" extra. Closes once the server accepts it.
 */
public class change_password extends AppCompatActivity {

    EditText etPassword, etRepeat;
    ApiUrls apiConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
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
        etPassword = (EditText) findViewById(R.id.newPassword);
        etRepeat = (EditText) findViewById(R.id.retypePassword);

        ((Button) findViewById(R.id.saveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etPassword.getText().toString();
                if (password.equals("") || etRepeat.getText().toString().equals("")) {
                    Toast.makeText(change_password.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else if (!password.equals(etRepeat.getText().toString())) {
                    Toast.makeText(change_password.this, "Password dan Re-Type Password tidak sama", Toast.LENGTH_SHORT).show();
                } else {
                    savePassword(getIntent().getStringExtra("id_user"), password);
                }
            }
        });
    }

    private void savePassword(final String idUser, final String password) {
        final ProgressDialog progress = ProgressDialog.show(change_password.this, "", "Connecting", true);
        String url = apiConfig.getBaseUrl() + "absensi_lite/rest_lite/change_password_member";

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getString("error").equals("no")) {
                        Toast.makeText(change_password.this, "Sukses", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(change_password.this, obj.getString("error_detail"), Toast.LENGTH_SHORT).show();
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
                Toast.makeText(change_password.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    progress.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", idUser);
                params.put("password", password);
                return params;
            }
        };
        Volley.newRequestQueue(change_password.this).add(sr);
    }
}
