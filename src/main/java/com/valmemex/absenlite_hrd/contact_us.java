package com.valmemex.absenlite_hrd;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the contact page from the server, in the page layout of view_policy.
 */
public class contact_us extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_policy);
        ActionBar abar = getSupportActionBar();
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Contact Us");
        ((ImageView) findViewById(R.id.backAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SecurePreferences prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        final TextView judul = (TextView) findViewById(R.id.judul);
        final TextView konten = (TextView) findViewById(R.id.konten);
        final ProgressDialog progressDialog = ProgressDialog.show(contact_us.this, "", "Loading", true);

        String urlApi = new ApiUrls().getBaseUrl() + "absensi_lite/rest_lite/contact_us?id=" + prefs.getString("id");
        Volley.newRequestQueue(this).add(new JsonObjectRequest(Request.Method.GET, urlApi, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isFinishing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            judul.setText(response.getString("title"));
                            konten.setText(response.getString("description_mobile"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFinishing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(contact_us.this, "Gagal terhubung ke server!", Toast.LENGTH_SHORT).show();
                    }
                }));
    }
}
