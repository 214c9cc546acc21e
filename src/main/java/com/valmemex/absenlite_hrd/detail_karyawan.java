/*
 * Shows one employee's record, received as a JSON string in the "data" extra. From here an HR user
 * can toggle the account status, view the foto_ktp image, open the password change screen or
 * delete the account. The record is parsed once into userData, which the display code, the click
 * listeners and both server calls read afterwards. Status changes and deletion are sent as
 * form-encoded POSTs through the queue from ApiUrls, each behind a progress dialog. The status
 * label is treated as the last status the server confirmed, and a failed change puts the switch
 * back to match it.
 */
package com.valmemex.absenlite_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class detail_karyawan extends AppCompatActivity {

    TextView nameText;
    TextView emailText;
    TextView statusText;
    TextView addressText;
    TextView genderText;
    TextView phoneText;
    TextView ktpText;
    TextView passwordText;
    ImageView photoView;
    Button deleteButton;
    Switch statusSwitch;
    
    /**
     * Employee record from the launching intent; it stays null if parsing fails.
     */
    JSONObject userData;
    ApiUrls serverConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_karyawan);

        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        serverConfig = new ApiUrls();

        // Used by the Glide load below: the animation shows while loading, and the profile
        // drawable replaces a failed load.
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.progress_animation);
        options.error(R.drawable.profile);

        nameText = findViewById(R.id.namaUser);
        emailText = findViewById(R.id.emailUser);
        statusText = findViewById(R.id.status);
        addressText = findViewById(R.id.alamat);
        genderText = findViewById(R.id.gender);
        phoneText = findViewById(R.id.noHP);
        ktpText = findViewById(R.id.viewKTP);
        passwordText = findViewById(R.id.pass);
        deleteButton = findViewById(R.id.del_account);
        statusSwitch = findViewById(R.id.switch1);
        photoView = findViewById(R.id.userFoto);

        try {
            // A malformed extra or a missing key throws JSONException. That skips every later step
            // in this block, including all the click listeners, so the buttons do nothing.
            userData = new JSONObject(getIntent().getStringExtra("data"));

            // A JSON null or the text "null" both read back as "null" here. In that case no image
            // is loaded and the layout's own image stays.
            if (!userData.getString("foto").equals("null")) {
                RequestManager manager = Glide.with(detail_karyawan.this);
                manager.applyDefaultRequestOptions(options);
                // Example: foto "a.jpg" loads the base URL followed by
                // "absensi_lite/filesupload/foto_profile/thumb/a.jpg".
                manager.load(serverConfig.getBaseUrl() + "absensi_lite/filesupload/foto_profile/thumb/"+userData.getString("foto")).into(photoView);
            }

            // A status other than these two leaves the label's layout text and colour unchanged,
            // and the switch then stays off.
            switch (userData.getString("status")) {
                case "active":
                    statusText.setText("active");
                    statusText.setTextColor(ContextCompat.getColor(detail_karyawan.this, R.color.green));
                    break;

                case "inactive":
                    statusText.setText("inactive");
                    statusText.setTextColor(ContextCompat.getColor(detail_karyawan.this, R.color.red));
                    break;
            }

            nameText.setText(userData.getString("first_name"));
            emailText.setText(userData.getString("email"));
            addressText.setText(userData.getString("alamat"));

            // A code other than L or P leaves the gender label unchanged.
            switch (userData.getString("jk")) {
                case "L":
                    genderText.setText("Laki-Laki");
                    break;

                case "P":
                    genderText.setText("Perempuan");
                    break;
            }

            phoneText.setText(userData.getString("hp"));

            if (userData.getString("status").equals("active")) {
                statusSwitch.setChecked(true);
            }

            ktpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Example: foto_ktp "b.jpg" opens the viewer with "foto_ktp/b.jpg". With
                        // no photo, only a toast is shown.
                        if (!userData.getString("foto_ktp").equals("null")) {
                            Intent intent = new Intent(detail_karyawan.this, view_foto.class);
                            intent.putExtra("foto", "foto_ktp/" + userData.getString("foto_ktp"));
                            startActivity(intent);
                        } else {
                            Toast.makeText(detail_karyawan.this, "Tidak ada foto!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            passwordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(detail_karyawan.this, change_password.class);
                    try {
                        // The id is read at tap time, and startActivity sits inside the try, so a
                        // record without "id" opens nothing.
                        intent.putExtra("id_user", userData.getString("id"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(detail_karyawan.this);
                    builder.setMessage("Apakah anda yakin ingin menghapus user ini?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        deleteAccount();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Delete User");
                    alert.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Attached last so that only the user's toggles reach the server. Each toggle sends its
        // own request; a switch put back to the shown status after a failure sends none.
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: the label reads "active" and the user switches off. status becomes
                // "inactive", which differs from the label, so updateStatus("inactive") runs.
                // After success the label and switch agree again.
                String status = statusSwitch.isChecked() ? "active" : "inactive";
                if (status.equals(statusText.getText().toString())) return;
                updateStatus(status);
            }
        });
    }

    private void updateStatus(final String status) {

        // The dialog is not cancelable, so the screen stays blocked until the response or error
        // handler dismisses it.
        final ProgressDialog loading = ProgressDialog.show(detail_karyawan.this, "","Connecting", true);
        String url = serverConfig.getBaseUrl() + "absensi_lite/rest_lite/status_member_by_hrd";

        ApiUrls.requestQueue(detail_karyawan.this).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                // Dismissal is skipped once the activity is finishing.
                if (!isFinishing()) loading.dismiss();
                Log.d("result", response);

                try {
                    JSONObject result = new JSONObject(response);

                    // Success is reported as "error" equal to "no"; any other value is a refusal,
                    // and its "error_detail" is shown.
                    if (result.getString("error").equals("no")) {
                        if (statusSwitch.isChecked()) {
                            statusText.setTextColor(ContextCompat.getColor(detail_karyawan.this, R.color.green));
                        } else {
                            statusText.setTextColor(ContextCompat.getColor(detail_karyawan.this, R.color.red));
                        }

                        statusText.setText(status);
                        Toast.makeText(detail_karyawan.this, "Suskes", Toast.LENGTH_SHORT).show();
                    } else {
                        // Example: the label reads "active", the switch was turned off and the
                        // server refused. setChecked(true) restores the switch to match the label.
                        statusSwitch.setChecked(statusText.getText().toString().equals("active"));
                        Toast.makeText(detail_karyawan.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing()) loading.dismiss();
                // Volley calls this for network failures and non-2xx replies; both get the same
                // restore as a refusal.
                statusSwitch.setChecked(statusText.getText().toString().equals("active"));
                Toast.makeText(detail_karyawan.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();

            }
        }){

            @Override
            protected Map<String, String> getParams(){

                // Built when Volley writes the request body, so the id is read from userData at
                // that moment. If the id is absent, only "status" is sent.
                Map<String, String> params = new HashMap<>();

                try {
                    params.put("id_account", userData.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("status", status);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        });
    }

    private void deleteAccount() throws JSONException {
        final ProgressDialog loading = ProgressDialog.show(detail_karyawan.this, "","Connecting", true);
        // Read once here so that getParams can send it without handling JSONException. A record
        // without "id" throws to the Yes handler before the request is queued.
        final String userId = userData.getString("id");
        String url = serverConfig.getBaseUrl() + "absensi_lite/rest_lite/delete_member";

        ApiUrls.requestQueue(detail_karyawan.this).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                if (!isFinishing()) loading.dismiss();
                Log.d("result", response);

                try {
                    JSONObject result = new JSONObject(response);

                    // On success the activity closes; on a refusal it stays open and shows the
                    // server's error_detail.
                    if (result.getString("error").equals("no")) {
                        Toast.makeText(detail_karyawan.this, "Sukses", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(detail_karyawan.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON only dismisses the dialog and logs the exception;
                    // no toast is shown.
                    loading.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing()){
                    loading.dismiss();
                }
                Log.d("Error : ", error.toString());
                Toast.makeText(detail_karyawan.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();

            }
        }){

            @Override
            protected Map<String, String> getParams(){

                Map<String, String> params = new HashMap<>();
                // The server key here is "id", while the status call sends the same value under
                // "id_account".
                params.put("id", userId);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        });
    }
}
