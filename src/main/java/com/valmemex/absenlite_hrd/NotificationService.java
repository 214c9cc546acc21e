/*
 * Shows each incoming Firebase Cloud Messaging data message as a notification that opens
 * splash_activity, and sends a refreshed push token to the server for a logged-in user.
 * onMessageReceived reads "title", "body" and an optional "tipe" from the data payload and posts
 * the notification under one fixed id. onNewToken stores the token in the "user-session"
 * preferences and posts it with the stored "id" through the shared Volley queue from ApiUrls. If
 * that request fails, the error is written to a per-day file in the app's private "Log" directory.
 */
package com.valmemex.absenlite_hrd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationService extends FirebaseMessagingService {

    SecurePreferences preferences;
    ApiUrls apiUrls;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data map is read, so a key missing from it gives a null title or body.
        Map<String, String> data = remoteMessage.getData();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent notificationIntent = new Intent(this, splash_activity.class);
        // Together these flags start splash_activity in a fresh task and clear that task's
        // existing activities when the notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Now we check if data contains 'tipe' key and take intent to new screen
        if (data.containsKey("tipe")) {
            Log.d("notif", "sukses");
            // The launched screen receives "tipe" as an extra; without the key the intent carries
            // no extra.
            notificationIntent.putExtra("tipe", data.get("tipe"));
        }


        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
        // replaces its extras, so the shown notification always carries the latest "tipe".
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels exist only from Android 8.0; below that the builder's channel id
        // is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.small_notification);
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setContentTitle(data.get("title"));
            notificationBuilder.setContentText(data.get("body"));
            notificationBuilder.setContentIntent(contentIntent);
            // The fixed id 1 makes each new message replace the previous notification instead of
            // adding another.
            notificationManager.notify(1, notificationBuilder.build());
        } else {
            NotificationChannel mChannel = new NotificationChannel("default", "Channel Global", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel with an id that already exists does not make a second one, so
            // this call can run on every message.
            notificationManager.createNotificationChannel(mChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, mChannel.getId());
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.small_notification);
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setContentTitle(data.get("title"));
            notificationBuilder.setContentText(data.get("body"));
            notificationBuilder.setContentIntent(contentIntent);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(final String token) {
        apiUrls = new ApiUrls();
        preferences = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        // The token is sent and stored only when the session holds "email"; a token that arrives
        // before login is dropped here.
        if (preferences.containsKey("email")) {
            preferences.put("token", token);

            String url = apiUrls.getBaseUrl() + "absensi_lite/rest_lite/save_token";
            StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Response", response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //Saving to log
                    ContextWrapper cw = new ContextWrapper(NotificationService.this.getApplicationContext());
                    File directory = cw.getDir("Log", Context.MODE_PRIVATE);
                    // One file per calendar day, named with the dd-MM-yyyy pattern;
                    // FileOutputStream opened without append overwrites it, so each write leaves
                    // only the latest error of that day.
                    DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                    String todayDate = df.format(new Date());
                    File file = new File(directory, "log-" + todayDate + ".txt");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // Writes the server's error body when a response arrived, otherwise the
                        // error's string form, encoded with the platform default charset.
                        fos.write((error.networkResponse != null ? new String(error.networkResponse.data) : String.valueOf(error)).getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    //Saving to log
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Volley calls getParams when it builds the request body, so "id" is read from
                    // preferences at that point.
                    params.put("id_karyawan", preferences.getString("id"));
                    params.put("token", token);
                    return params;
                }
            };
            // The shared queue from ApiUrls is used rather than a new queue per token.
            ApiUrls.requestQueue(getApplicationContext()).add(jsonRequest);
        }
    }
}
