/*
 * Shows either the privacy policy or the terms text fetched from the server, chosen by the
 * launching intent's "tipe" extra: exactly "privacy" selects the privacy title and endpoint, and
 * any other value selects the terms ones. onCreate sets the custom action bar title and shows a
 * modal progress dialog, then sends one GET. On success the judul and konten views are filled from
 * the reply's title and description_mobile fields. A network failure instead shows a dialog whose
 * OK closes the screen.
 */
package com.valmemex.absenlite_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class view_policy extends AppCompatActivity {

    ApiUrls apiConfig;
    SecurePreferences sessionPrefs;

    TextView judul;
    TextView konten;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_policy);

        // show the custom title layout in the action bar
        ActionBar abar = getSupportActionBar();
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(R.layout.abs_layout);

        TextView title = findViewById(R.id.tvTitle);

        // The same tipe test is repeated below to pick the URL, so the action bar title and the
        // fetched document always match.
        if(getIntent().getStringExtra("tipe").equals("privacy")) {
            title.setText("Kebijakan Privasi");
        } else {
            title.setText("Syarat dan Ketentuan");
        }

        ImageView back = findViewById(R.id.backAction);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        apiConfig = new ApiUrls();
        // Same store name and arguments as in splash_activity, so the id saved there is read back
        // here.
        sessionPrefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        judul = findViewById(R.id.judul);
        konten = findViewById(R.id.konten);

        final ProgressDialog progressDialog = ProgressDialog.show(view_policy.this, "", "Loading", true);

        String endPoint = "absensi_lite/rest_lite/";

        String urlApi;

        if(getIntent().getStringExtra("tipe").equals("privacy")) {
            urlApi = apiConfig.getBaseUrl() + endPoint + "privacy_policy";
        } else {
            urlApi = apiConfig.getBaseUrl() + endPoint + "terms_of_service";
        }

        RequestQueue rQueue = ApiUrls.requestQueue(view_policy.this);
        // The stored id goes in as a query parameter; e.g. id 7 on the privacy page gives base URL
        // + absensi_lite/rest_lite/privacy_policy?id=7.
        JsonObjectRequest jReq = new JsonObjectRequest(Request.Method.GET, urlApi + "?id="+ sessionPrefs.getString("id"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(!view_policy.this.isFinishing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            judul.setText(response.getString("title"));
                            konten.setText(response.getString("description_mobile"));
                        } catch (JSONException e) {
                            // The title is set before the description is read, so a reply that
                            // lacks only description_mobile still shows its title while konten
                            // keeps its layout text.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(!view_policy.this.isFinishing()) {
                            progressDialog.dismiss();
                        }
                        // Shown after the progress dialog is gone; OK finishes the screen and
                        // returns to the one that opened it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(view_policy.this);
                        builder.setMessage("Gagal terhubung ke server!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Error");
                        dialog.show();
                    }
                });
        rQueue.add(jReq);
    }
}
