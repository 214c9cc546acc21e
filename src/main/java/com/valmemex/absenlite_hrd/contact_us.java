/*
 * Fetches a title and text from contact_us for the session's id and puts them into the two text
 * views of the policy page layout. The screen holds no state of its own.
 */
package com.valmemex.absenlite_hrd;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Response;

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
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SecurePreferences prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        // Final so that the response listener can use them.
        final TextView judul = findViewById(R.id.judul);
        final TextView konten = findViewById(R.id.konten);
        // The id is concatenated as it is; when the session has none, the text "null" is sent.
        FormPost.load(this, "contact_us?id=" + prefs.getString("id"), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply missing either key is only logged. The title is set first, so a
                    // missing description_mobile still leaves the title shown.
                    judul.setText(response.getString("title"));
                    konten.setText(response.getString("description_mobile"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
