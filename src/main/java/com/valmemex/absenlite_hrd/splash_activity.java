/*
 * Runs the start-up sequence: request missing runtime permissions, read a device identifier, stop
 * on rooted devices, wait out the splash delay, ask the server whether this app version is
 * allowed, then route onward. Control passes from onCreate, through the permission result when a
 * request is needed, to checkDeviceAndProceed, then the delayed runnable, checkVersion and, for a
 * stored session, checkMemberStatus. Each step starts the next only on success. handler, runnable
 * and checkPending are shared with onPause and onResume so the delayed check is held back while
 * the screen is away. Most failures end in a dialog whose OK, or a direct finish(), closes the
 * screen.
 */
package com.valmemex.absenlite_hrd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.scottyab.rootbeer.RootBeer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class splash_activity extends AppCompatActivity {

    /**
     * Supplies the base URL that both server checks put in front of their endpoint paths.
     */
    ApiUrls apiConfig;
    /**
     * Session store opened under the name user-session; a stored "email" decides between login and
     * the member check, and "id" is sent to the status endpoint.
     */
    SecurePreferences sessionPrefs;

    /**
     * Read only on Android 9 and below, where the identifier comes from the telephony service.
     */
    TelephonyManager telephonyManager;

    /**
     * Filled in checkDeviceAndProceed; it stays empty if that method returns early for lack of the
     * phone-state permission.
     */
    public String deviceID = "";

    /**
     * Kept in fields so onPause can cancel the pending version check, and onResume post it again.
     */
    Handler handler;
    Runnable runnable;
    /** The version check is posted and has not run yet; onResume posts it again. */
    boolean checkPending = false;

    /**
     * Count of the four checked permissions not yet granted; it is also the length of the array
     * passed to requestPermissions.
     */
    int totalPermission = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handler = new Handler();


        runnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before the check starts, so a pause during the network call does not
                // make onResume post a second check.
                checkPending = false;
                checkVersion();
            }
        };

        apiConfig = new ApiUrls();
        // Opened with the same name and arguments as in view_policy, so both screens read the same
        // session values.
        sessionPrefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The subscription runs on every launch; its outcome is only logged and never holds up
        // start-up.
        FirebaseMessaging.getInstance().subscribeToTopic("updateHRD")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "Sukses";
                        if (!task.isSuccessful()) {
                            msg = "Gagal";
                        }
                        Log.d("Status", msg);
                    }
                });

        // Each of the four checks that fails adds one to totalPermission and appends its name, so
        // count and list stay in step; e.g. with only location and camera granted, the count is 2
        // and the list holds phone state, then storage.
        int readPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int readGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int readStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        List<String> listPermission = new ArrayList<>();

        if (readPhone != PackageManager.PERMISSION_GRANTED) {
            totalPermission++;
            listPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (readGps != PackageManager.PERMISSION_GRANTED) {
            totalPermission++;
            listPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (readStorage != PackageManager.PERMISSION_GRANTED) {
            totalPermission++;
            listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (camera != PackageManager.PERMISSION_GRANTED) {
            totalPermission++;
            listPermission.add(Manifest.permission.CAMERA);
        }

        Log.d("percek", totalPermission + "");

        // Copies the list into an array of exactly totalPermission entries, the form
        // requestPermissions takes.
        String[] arrayPermission = new String[totalPermission];

        for (int i = 0; i < totalPermission; i++) {
            arrayPermission[i] = listPermission.get(i);
            Log.d("perm"+i, listPermission.get(i));
        }

        if(totalPermission > 0) {
            // Request code 1 must match the case handled in onRequestPermissionsResult; with
            // nothing missing the request is skipped and the device check runs at once.
            ActivityCompat.requestPermissions(splash_activity.this, arrayPermission, 1);
        } else {
            checkDeviceAndProceed();
        }
    }

    /**
     * The empty body swallows Back, so the splash is left only through the flow's own finish() or
     * startActivity calls.
     */
    @Override
    public void onBackPressed() { }

    /**
     * The identifier calls below need READ_PHONE_STATE; the suppression covers them because the
     * method checks that permission itself on its first line.
     */
    @SuppressLint("MissingPermission")
    private void checkDeviceAndProceed() {
        // Without READ_PHONE_STATE the method returns here, so neither the root check nor the
        // delayed version check runs.
        if(ContextCompat.checkSelfPermission(splash_activity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // From Android 10 (Q) on, ANDROID_ID is read, as ordinary apps may no longer read the IMEI.
        // Android 8 and 9 use getImei, and earlier versions use getDeviceId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("imei", deviceID);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deviceID = telephonyManager.getImei();
        } else {
            deviceID = telephonyManager.getDeviceId(); //<26
        }

        // the app refuses to run on rooted devices
        RootBeer rootBeer = new RootBeer (this);
        // isRooted runs the RootBeer library's set of checks; on true, the version check is never
        // posted and only the warning dialog remains.
        boolean isRoot = rootBeer.isRooted();

        if (isRoot) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = "Mohon maaf, perangkat anda sudah di root. Aplikasi ini tidak memperbolehkan adanya akses root.";

            builder.setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setTitle("Warning");
            dialog.show();
        } else {
            // The 2000 ms delay is the visible splash time. onPause removes this callback if the
            // screen is left first, and onResume posts it again.
            checkPending = true;
            handler.postDelayed(runnable, 2000);
        }
    }

    /**
     * Walks the results in order. count reaches the array length only when every entry is granted,
     * and only then does checkDeviceAndProceed run. Each denied phone, location or storage entry
     * shows its own dialog, whose OK closes the screen, and so does a denied CAMERA. An empty
     * result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int count = 0;

        switch (requestCode) {
            case 1:
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        count++;
                        if(count == grantResults.length) {
                                checkDeviceAndProceed();
                        }
                    } else {
                        // A new builder is made for each denied entry, so two denials show two
                        // dialogs at once, and the first OK tapped finishes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        String message = "";
                        String permission = permissions[i];

                        // Only the four requested permission names have cases; for any other name
                        // the builder is made but no dialog is shown.
                        switch(permission) {
                            case Manifest.permission.READ_PHONE_STATE:
                                message = "Aplikasi ini perlu akses ke IMEI anda untuk menjamin keamanan akun anda";
                                builder.setMessage(message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.setTitle("Warning");
                                dialog.show();
                                break;
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                message = "Aplikasi ini perlu akses map untuk mengakses lokasi pada map";
                                builder.setMessage(message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        });
                                AlertDialog dialog1 = builder.create();
                                dialog1.setTitle("Warning");
                                dialog1.show();
                                break;
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                message = "Aplikasi ini perlu akses storage untuk penyimpanan informasi";
                                builder.setMessage(message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        });
                                AlertDialog dialog2 = builder.create();
                                dialog2.setTitle("Warning");
                                dialog2.show();
                                break;
                            case Manifest.permission.CAMERA:
                                message = "Aplikasi ini perlu akses kamera untuk mengambil foto";
                                builder.setMessage(message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        });
                                AlertDialog dialog3 = builder.create();
                                dialog3.setTitle("Warning");
                                dialog3.show();
                                break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops a pending delayed check but leaves checkPending set, so onResume knows to post it
        // again.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // checkPending is true only between the post in checkDeviceAndProceed and the runnable's
        // first line. On a first launch with every permission granted, onCreate posts the check,
        // then onResume removes and reposts it, so the 2000 ms count starts at onResume. Removing
        // first keeps a single copy queued.
        if (checkPending) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 2000);
        }
    }

    private void checkVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The versionName string, not the numeric version code, is what the server receives in
            // the versi parameter.
            String vCode=pInfo.versionName;
            // Modal, indeterminate dialog; each response path dismisses it only while the activity
            // is not finishing.
            final ProgressDialog progressDialog = ProgressDialog.show(splash_activity.this, "", "Checking Version", true);

            String endPoint = "absensi_lite/rest_lite/check_version";
            // Example: versionName 1.2 gives base URL +
            // absensi_lite/rest_lite/check_version?versi=1.2&level=hrd.
            String urlApi = apiConfig.getBaseUrl() + endPoint + "?versi="+vCode+"&level=hrd";
            RequestQueue rQueue = ApiUrls.requestQueue(splash_activity.this);
            JsonObjectRequest jReq = new JsonObjectRequest(Request.Method.GET, urlApi, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(!splash_activity.this.isFinishing()) {
                                progressDialog.dismiss();
                            }
                            try {
                                // Only the string "no" in the error field counts as an allowed
                                // version; any other value takes the update branch. A missing
                                // field throws JSONException, which is only printed, so the splash
                                // stays with the progress dialog already gone.
                                if(response.getString("error").equals("no")) {
                                    // A stored email is taken as a saved login; without one the
                                    // user goes to the login screen and this one closes.
                                    if(sessionPrefs.containsKey("email")) {
                                        checkMemberStatus();
                                    } else {
                                        Intent myIntent = new Intent(splash_activity.this, login_activity.class);
                                        startActivity(myIntent);
                                        finish();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(splash_activity.this);
                                    String message = "Tolong update ke aplikasi versi terbaru";
                                    builder.setMessage(message)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.attendance_hrd");
                                                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                                    // Opens the store listing through ACTION_VIEW and
                                                    // then finishes, so coming back does not land on the
                                                    // splash again.
                                                    startActivity(i);
                                                    finish();
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    dialog.setTitle("Update");
                                    // The isFinishing guards keep dialogs from being attached to
                                    // an activity that is already closing.
                                    if(!splash_activity.this.isFinishing()) {
                                        dialog.show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(splash_activity.this);
                            builder.setMessage("Gagal terhubung ke server!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.setTitle("Error");
                            if(!splash_activity.this.isFinishing()) {
                                progressDialog.dismiss();
                                dialog.show();
                            }
                        }
                    }) {
                // logs the raw response body before the default parsing
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try{
                        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        Log.d("Hasil", json);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    return super.parseNetworkResponse(response);
                }
            };
            // The request runs asynchronously on the queue from ApiUrls.requestQueue; every later
            // step happens inside the listeners.
            rQueue.add(jReq);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package lookup fails, no request is sent and the splash stays as
            // it is.
            e.printStackTrace();
        }
    }

    private void checkMemberStatus() {
        // The id from the session picks the account; on success the reply's nama and foto are
        // stored in the session before the main screen opens.
        final ProgressDialog progressDialog = ProgressDialog.show(splash_activity.this, "", "Loading", true);
        String endPoint = "absensi_lite/rest_lite/cek_status_member";
        String urlApi = apiConfig.getBaseUrl() + endPoint + "?id="+ sessionPrefs.getString("id");
        RequestQueue rQueue = ApiUrls.requestQueue(splash_activity.this);
        JsonObjectRequest jReq = new JsonObjectRequest(Request.Method.GET, urlApi, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(!splash_activity.this.isFinishing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            if(response.getString("error").equals("no")) {
                                sessionPrefs.put("nama", response.getString("nama"));
                                sessionPrefs.put("foto", response.getString("foto"));
                                Intent myIntent = new Intent(splash_activity.this, main_activity.class);

                                // Forwards this screen's own tipe extra, when present, so the main
                                // screen receives it unchanged.
                                if(getIntent().getStringExtra("tipe") != null) {
                                    myIntent.putExtra("tipe", getIntent().getStringExtra("tipe"));
                                }

                                startActivity(myIntent);
                                finish();
                            } else {
                                // The whole session is cleared before the dialog shows, so a later
                                // launch finds no email and goes to login even if this dialog is
                                // never answered.
                                sessionPrefs.clear();
                                AlertDialog.Builder builder = new AlertDialog.Builder(splash_activity.this);
                                String message = "Akun anda dalam kondisi non-aktif";
                                builder.setMessage(message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent myIntent = new Intent(splash_activity.this, login_activity.class);
                                                startActivity(myIntent);
                                                finish();
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.setTitle("Login");
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The inactive-account dialog's OK closes the screen itself; an
                            // unreadable reply closes it here.
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure here closes the screen with no message, unlike the
                        // error dialog in checkVersion.
                        if(!splash_activity.this.isFinishing()) {
                            progressDialog.dismiss();
                            finish();
                        }
                    }
                });
        rQueue.add(jReq);
    }
}
