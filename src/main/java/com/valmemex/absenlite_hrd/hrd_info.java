/*
 * Shows the signed-in HR user's profile from the session preferences and lets the user change the
 * photo, open the edit, QR, report and contact screens, or log out. A photo change starts at the
 * crop screen and continues in onActivityResult, which scales the result into the photoBitmap
 * field. It ends in uploadProfile, whose multipart body reads that field together with the stored
 * account id and photo name; on success the server's new photo name is stored. Logout asks for
 * confirmation, then calls the server. Only when the server reports no error does it clear the
 * session and restart at the login screen.
 */
package com.valmemex.absenlite_hrd;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class hrd_info extends AppCompatActivity {
    /**
     * Session values are read by key: "id", "nama", "nama_perusahaan", "foto" and "kode". Logout
     * calls clear() on this store, and uploadProfile rewrites "foto".
     */
    SecurePreferences prefs;
    ApiUrls apiConfig;
    RoundedImageView profileImage;

    Uri photoUri;
    /**
     * Set in onActivityResult before uploadProfile is queued. The upload's getDataParts reads it
     * when the request body is built, so by then it must hold the cropped 200×200 image.
     */
    Bitmap photoBitmap;
    RequestOptions requestOptions;

    /**
     * Calls the logout endpoint with the stored account id while a progress dialog is shown. The
     * dialog is opened through the four-argument show overload, so the user cannot cancel it.
     */
    private void logout() {
        final ProgressDialog progressDialog = ProgressDialog.show(hrd_info.this,"","Loading",true);
        String url = apiConfig.getBaseUrl()+"absensi_lite/rest_lite/logout_hrd";

        // The GET request has no body. For a stored id of 12, the request URL ends in
        // logout_hrd?id=12.
        JsonObjectRequest requestLogout = new JsonObjectRequest(Request.Method.GET, url+"?id="+prefs.getString("id"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only an "error" value of exactly "no" counts as success. Any other value
                    // shows the server's "error_detail" text and keeps the session.
                    if(response.getString("error").equals("no")){
                        prefs.clear();
                        Intent intent = new Intent(hrd_info.this, login_activity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                        // Back from the login screen cannot return to this signed-in screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        progressDialog.dismiss();
                        finish();
                    } else {
                        Toast.makeText(hrd_info.this, response.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog belongs to this activity, so it is dismissed only while the activity
                // is not finishing; the logout above dismisses it before its finish().
                if(!isFinishing()){
                    progressDialog.dismiss();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Appending "" makes a null error message log as the text "null".
                Log.d("Error",error.getMessage()+"");
                if(!isFinishing()){
                    progressDialog.dismiss();
                }
            }
        });

        ApiUrls.requestQueue(getApplicationContext()).add(requestLogout);
    }

    /**
     * Posts the cropped photo as a multipart request. Call it only after photoBitmap is set, as
     * onActivityResult does.
     */
    public void uploadProfile(){
        final ProgressDialog progressDialog = ProgressDialog.show(hrd_info.this, "", "Sending", true);

        String url = apiConfig.getBaseUrl()+"absensi_lite/rest_lite/upload_profile";

        Request<NetworkResponse> submitImage = new MultipartRequest(Request.Method.POST, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                // The dialog is closed first, so it closes even when decoding or parsing the body
                // below fails.
                if(!isFinishing()){
                    progressDialog.dismiss();
                }
                String apiResponse = null;
                try {
                    // Decodes the raw body using the charset named in the response headers.
                    // Volley's parseCharset falls back to ISO-8859-1 when the headers name none.
                    apiResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject responseObj = new JSONObject(apiResponse);
                    if(responseObj.getString("error").equals("no")){
                        // The server's new photo name replaces the stored one. The next upload
                        // sends it as nama_foto, and this screen loads it on its next start.
                        prefs.put("foto",responseObj.getString("foto"));
                        Toast.makeText(hrd_info.this, "Sukses", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(hrd_info.this, responseObj.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(hrd_info.this, error.getMessage()+"", Toast.LENGTH_SHORT).show();
                // Closes the dialog on failure as well, but only while the activity is still alive
                // to own it.
                if(!isFinishing()){
                    progressDialog.dismiss();
                }
            }
        }){
            @Override
            protected Map<String, MultipartRequest.DataPart> getDataParts() {

                Map<String, MultipartRequest.DataPart> params = new HashMap<>();
                // The file name is the current time in milliseconds plus ".png". What gets stored
                // is the name in the server's reply, not this one.
                long imgName = System.currentTimeMillis();
                params.put("foto", new MultipartRequest.DataPart(imgName + ".png", compressBitmap(photoBitmap)));

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("id_account",prefs.getString("id"));
                // Sends the photo name stored before this upload, since "foto" is replaced only
                // after a successful reply.
                param.put("nama_foto",prefs.getString("foto"));

                return param;
            }
        };
        // With zero retries the upload is sent once, and any failure goes straight to the error
        // listener's toast.
        submitImage.setRetryPolicy(new
                DefaultRetryPolicy(
                0,
                0,
                1.0F));
        // Queued with this activity as the context, whereas logout passes the application context.
        ApiUrls.requestQueue(this).add(submitImage);
    }

    /**
     * Encodes the bitmap as PNG into memory. PNG is lossless, so Android ignores the quality value
     * 30 and the bytes hold the full image.
     */
    public byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 30, stream);
        return stream.toByteArray();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // The crop result is read only for the crop request.
            if (resultCode == RESULT_OK) {
                photoUri = result.getUri();
                try {
                    // Loads the cropped file from its content URI, then scales it to exactly
                    // 200×200. The 1:1 crop keeps this from stretching: a 900×900 crop shrinks
                    // evenly.
                    photoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),photoUri);
                    photoBitmap = Bitmap.createScaledBitmap(photoBitmap,200,200,true);
                    profileImage.setImageBitmap(photoBitmap);
                    // The new preview is set before the upload starts, so it stays on screen even
                    // if the upload fails.
                    uploadProfile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrd_info);

        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both disk and memory caching are off, so each start of this screen fetches the thumbnail
        // from the server instead of reusing an older copy.
        requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.skipMemoryCache(true);
        requestOptions.placeholder(R.drawable.progress_animation);
        requestOptions.error(R.drawable.profile);

        apiConfig = new ApiUrls();
        // Must exist before the listeners and the photo check below read any session value.
        prefs = new SecurePreferences(hrd_info.this,"user-session","SECURE_PREFS_KEY_PLACEHOLDER",true);

        ((TextView)findViewById(R.id.namaHrd)).setText(prefs.getString("nama"));
        ((TextView)findViewById(R.id.namaPT)).setText(prefs.getString("nama_perusahaan"));

        profileImage = findViewById(R.id.profile);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored photo name that is the text "null" counts as no photo, and a tap then
                // does nothing. Otherwise view_foto receives the name prefixed with
                // "foto_profile/".
                if(prefs.containsKey("foto") && !prefs.getString("foto").equals("null")){
                    Intent intent = new Intent(hrd_info.this, view_foto.class);
                    intent.putExtra("foto","foto_profile/"+prefs.getString("foto"));
                    startActivity(intent);
                }
            }
        });

        // Same check as the tap handler. Without a photo no request is made, and the view keeps
        // its layout image.
        if(prefs.containsKey("foto") && !prefs.getString("foto").equals("null")){
            RequestManager glideRequest = Glide.with(this);
            glideRequest.applyDefaultRequestOptions(requestOptions);
            glideRequest
                    .load(apiConfig.getBaseUrl()+"absensi_lite/filesupload/foto_profile/thumb/"+prefs.getString("foto"))
                    .into(profileImage);
        }

        ImageView changePhotoBtn = findViewById(R.id.changePhotoButton);

        changePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Opens the crop screen with guidelines on and a fixed square ratio. Its
                    // result comes back to onActivityResult under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.ActivityBuilder cropImage = CropImage.activity();

                    cropImage.setGuidelines(CropImageView.Guidelines.ON);
                    cropImage.setAspectRatio(1,1);
                    cropImage.start(hrd_info.this);

            }
        });

        TextView changePassBtn = findViewById(R.id.changeTxtBtn);

        // Darkens the button background while it is pressed
        changePassBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Looked up on every touch event, including moves that match neither case below.
                int filterColor = ResourcesCompat.getColor(getResources(),R.color.lightGray,null);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    // CANCEL is handled like UP, so a press that is cancelled still loses its
                    // tint.
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Returning false leaves the event unconsumed, so this row's click listener still
                // receives the tap.
                return false;
            }
        });

        changePassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hrd_info.this, changepass_hrd.class);
                startActivity(intent);
            }
        });

        TextView changeInfoBtn = findViewById(R.id.changeInfoBtn);

        // The same pressed tint as the password row, repeated for each menu row below.
        changeInfoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int filterColor = ResourcesCompat.getColor(getResources(),R.color.lightGray,null);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                return false;
            }
        });

        changeInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hrd_info.this, editinfo_hrd.class);
                startActivity(intent);
            }
        });

        TextView changePtInfoBtn = findViewById(R.id.changePTBtn);

        changePtInfoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int filterColor = ResourcesCompat.getColor(getResources(),R.color.lightGray,null);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                return false;
            }
        });

        changePtInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hrd_info.this, editptinfo_hrd.class);
                startActivity(intent);
            }
        });

        TextView viewQr = findViewById(R.id.viewQR);

        viewQr.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int filterColor = ResourcesCompat.getColor(getResources(),R.color.lightGray,null);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                return false;
            }
        });

        viewQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hrd_info.this, qrview.class);
                // qrview receives the session's "kode" value under the same key.
                intent.putExtra("kode",prefs.getString("kode"));
                startActivity(intent);
            }
        });

        TextView bugReport = findViewById(R.id.bugReport);

        bugReport.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int filterColor = ResourcesCompat.getColor(getResources(),R.color.lightGray,null);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                return false;
            }
        });

        bugReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hrd_info.this, bug_report.class);
                startActivity(intent);
            }
        });

        TextView feedback = findViewById(R.id.feedbackReport);

        feedback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int filterColor = ResourcesCompat.getColor(getResources(),R.color.lightGray,null);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                return false;
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hrd_info.this, feedback.class);
                startActivity(intent);
            }
        });

        TextView contactTxt = findViewById(R.id.contactUs);

        contactTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int filterColor = ResourcesCompat.getColor(getResources(),R.color.lightGray,null);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                return false;
            }
        });

        contactTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hrd_info.this, contact_us.class);
                startActivity(intent);
            }
        });

        TextView logout = findViewById(R.id.logoutBtn);

        logout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int filterColor = ResourcesCompat.getColor(getResources(),R.color.lightGray,null);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                return false;
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server call starts only from the "Ya" button. "Tidak" has an empty handler,
                // so that choice just closes the dialog.
                AlertDialog.Builder exitBuilder = new AlertDialog.Builder(hrd_info.this);
                exitBuilder.setMessage("Apakah anda yakin ingin Log Out?");
                exitBuilder.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();

                    }
                });
                exitBuilder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog exitDialog = exitBuilder.create();
                exitDialog.setTitle("Exit");
                exitDialog.show();
            }
        });

    }
}
