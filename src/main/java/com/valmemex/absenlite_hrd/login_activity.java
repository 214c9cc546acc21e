/*
 * Signs an HRD user in: the button checks that both boxes hold text, then login posts them to
 * login_hrd through the shared Volley queue while a progress dialog shows. If the reply's error
 * field is "no", each SESSION_KEYS value is copied into the "user-session" preferences, then
 * main_activity starts and this screen finishes, so later screens can read the account and company
 * ids there. Any other reply shows error_detail, a reply that is not JSON shows a fixed message,
 * and a network failure shows the connection message.
 */
package com.valmemex.absenlite_hrd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login for HRD accounts. On success the account is stored in the session and the main screen
 * opens; from here the user can also register a company or read the privacy policy and terms.
 */
public class login_activity extends AppCompatActivity {

    EditText etEmail, etPassword;
    SecurePreferences sessionPrefs;
    ApiUrls apiConfig;

    /** The session keys login_hrd returns, all stored as they come. */
    static final String[] SESSION_KEYS = {"id", "email", "nama", "foto", "nama_perusahaan", "kode", "id_perusahaan"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBar abar = getSupportActionBar();
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(R.layout.abs_layout);
        ((TextView) findViewById(R.id.tvTitle)).setText("Login");
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        apiConfig = new ApiUrls();
        // The other screens open the preferences with these same arguments to read what login
        // stores here.
        sessionPrefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        etEmail = findViewById(R.id.emailLogin);
        etPassword = findViewById(R.id.passwordLogin);
        Button loginButton = findViewById(R.id.loginBtn);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!etEmail.getText().toString().equals("") && !etPassword.getText().toString().equals("")){
                    login();
                } else {
                    Toast.makeText(login_activity.this,"Mohon isi semua field!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.daftarLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(login_activity.this, daftar_activity.class));
            }
        });
        findViewById(R.id.privacyLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy("privacy");
            }
        });
        findViewById(R.id.termsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy("terms");
            }
        });
    }

    private void openPolicy(String tipe) {
        Intent intent = new Intent(login_activity.this, view_policy.class);
        // The extra tells the next screen which text to show; this screen only ever passes
        // "privacy" or "terms".
        intent.putExtra("tipe", tipe);
        startActivity(intent);
    }

    private void login() {
        // Both listeners dismiss this dialog, but only while the activity is not finishing.
        final ProgressDialog progress = ProgressDialog.show(login_activity.this, "", "Connecting", true);
        String url = apiConfig.getBaseUrl() + "absensi_lite/rest_lite/login_hrd";

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before the reply is parsed, so it closes even when
                // parsing fails.
                if(!isFinishing()){
                    progress.dismiss();
                }
                try {
                    JSONObject obj = new JSONObject(response);
                    if(obj.getString("error").equals("no")){
                        // getString throws when a key is absent, which lands in the catch below:
                        // keys stored before the missing one stay in the session, and the main
                        // screen does not open.
                        for (String key : SESSION_KEYS) {
                            sessionPrefs.put(key, obj.getString(key));
                        }
                        startActivity(new Intent(login_activity.this, main_activity.class));
                        finish();
                    } else {
                        // The toast shows the server's own wording, such as the wrong-password
                        // reason the tests expect.
                        Toast.makeText(login_activity.this, obj.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(login_activity.this, "Respon server tidak valid", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(login_activity.this, "Gagal terhubung ke server!", Toast.LENGTH_SHORT).show();
                if(!isFinishing()){
                    progress.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", etEmail.getText().toString());
                params.put("password", etPassword.getText().toString());
                return params;
            }
        };

        // Adding to the queue returns at once; Volley later runs one of the two listeners on the
        // main thread.
        ApiUrls.requestQueue(login_activity.this).add(sr);
    }
}
