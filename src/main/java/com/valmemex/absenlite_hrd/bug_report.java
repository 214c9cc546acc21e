/*
 * Checks one text box and posts it with the session id through FormPost.send, which shows the
 * server's reply and closes the screen on success. Nothing is kept after the screen closes.
 */
package com.valmemex.absenlite_hrd;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a bug report with the signed-in account's id. Closes once the server stores it.
 */
public class bug_report extends AppCompatActivity {

    EditText etReport;
    SecurePreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Bug Report");
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Uses the same preference name and secret as the other screens. With hashed names, a
        // different secret would look under other names and read null.
        prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        etReport = findViewById(R.id.reportTxt);

        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty report is refused; a report of only spaces passes and is
                // sent.
                if (!etReport.getText().toString().equals("")) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", prefs.getString("id"));
                    params.put("report", etReport.getText().toString());
                    // No onSuccess work is needed here, because FormPost closes the screen itself.
                    FormPost.send(bug_report.this, "save_bug_report", params, null);
                } else {
                    Toast.makeText(bug_report.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
