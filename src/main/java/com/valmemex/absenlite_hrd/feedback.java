/*
 * Screen where a user enters name, email and feedback text and posts them to the save_feedback
 * endpoint. onCreate sets up a custom action bar title, a back button that closes the screen,
 * keyboard hiding on taps of the parent layout, and a send button that calls sendFeedback only
 * when all three fields are filled. sendFeedback shows a progress dialog, queues a form POST, and
 * closes the activity when the reply reports success.
 */
package com.valmemex.absenlite_hrd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class feedback extends AppCompatActivity {

    /**
     * getParams reads these when Volley builds the request body, not when sendFeedback runs.
     */
    EditText etName, etEmail, etFeedback;
    Button sendButton;
    /**
     * Created in onCreate; sendFeedback needs it, and only the send button wired up in onCreate
     * calls it.
     */
    ApiUrls apiConfig;

    private void sendFeedback() {
        // Indeterminate progress dialog; each reply path below decides whether to dismiss it.
        final ProgressDialog progress = ProgressDialog.show(feedback.this, "","Connecting",true);
        String url = apiConfig.getBaseUrl()+"absensi_lite/rest_lite/save_feedback";

        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    Log.d("Error",response);
                    JSONObject obj = new JSONObject(response);

                    // Success is signalled by "error" holding the text "no"; any other value shows
                    // error_detail instead. A reply that is not JSON, or lacks these keys, says so.
                    if(obj.getString("error").equals("no")){
                        Toast.makeText(feedback.this,"Sukses",
                                Toast.LENGTH_SHORT).show();
                        progress.dismiss();
                        finish();
                    } else {
                        Toast.makeText(feedback.this,obj.getString("error_detail"),Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(feedback.this,"Respon server tidak valid",Toast.LENGTH_SHORT).show();
                }

                // Skipped while the activity is finishing; the success branch dismisses it before
                // its finish().
                if(!isFinishing()){
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String concatenation turns a null message into the text null for the toast.
                Toast.makeText(feedback.this,""+ error.getMessage(),Toast.LENGTH_SHORT).show();
                if(!isFinishing()){
                    progress.dismiss();
                }
            }
        }) {

            @Override
            protected Map<String,String> getParams() {
                // name, email and feedback are the form keys the endpoint receives; values go as
                // typed, without trimming.
                Map<String, String> params = new HashMap<String, String>();
                params.put("name",etName.getText().toString());
                params.put("email",etEmail.getText().toString());
                params.put("feedback",etFeedback.getText().toString());

                return params;
            }

        };

        // The app shares one request queue.
        ApiUrls.requestQueue(feedback.this).add(sr);

    }

    /**
     * Hides the soft keyboard for the given view's window; HIDE_NOT_ALWAYS leaves it open if it
     * was forced open.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ActionBar mActionBar = getSupportActionBar();
        // Shows only the custom view, so abs_layout replaces the default title; tvTitle and
        // backAction are looked up from it after this call.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView mTitleTextView = findViewById(R.id.tvTitle);
        mTitleTextView.setText("Feedback");

        ImageView backButton = findViewById(R.id.backAction);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout relativeLayout = findViewById(R.id.parent_layout);
        // Returning false leaves the touch unconsumed, so other touch handling still runs after
        // the keyboard is hidden.
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        apiConfig = new ApiUrls();

        etEmail = findViewById(R.id.emailFeed);
        etName = findViewById(R.id.namaFeed);
        etFeedback = findViewById(R.id.feedBack);
        sendButton = findViewById(R.id.sendBtn);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field must be non-empty; whitespace-only text passes this check, e.g. a
                // single space counts as filled.
                if(!etEmail.getText().toString().equals("") && !etName.getText().toString().equals("") && !etFeedback.getText().toString().equals("")){
                    sendFeedback();
                } else {
                    Toast.makeText(feedback.this,"Mohon isi semua field!",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
