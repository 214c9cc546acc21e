/*
 * Runs the same local checks as change_password on three boxes, then sends the old and new
 * passwords with the session id through FormPost.send to change_password_hrd. If the server
 * refuses, its error_detail is shown and the screen stays open.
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
 * Changes the signed-in HRD user's own password; the server checks the old one.
 */
public class changepass_hrd extends AppCompatActivity {

    EditText etOld, etNew, etRepeat;
    SecurePreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass_hrd);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Ganti Password");
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        etOld = findViewById(R.id.oldPassword);
        etNew = findViewById(R.id.newPassword);
        etRepeat = findViewById(R.id.retypePassword);

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three boxes must be non-empty. This is checked before the match, so missing
                // fields take priority.
                if (etOld.getText().toString().equals("") || etNew.getText().toString().equals("")
                        || etRepeat.getText().toString().equals("")) {
                    Toast.makeText(changepass_hrd.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else if (!etNew.getText().toString().equals(etRepeat.getText().toString())) {
                    // Only the new and re-typed passwords are compared; the old password is never
                    // checked on the device.
                    Toast.makeText(changepass_hrd.this, "Password dan Re-Type Password tidak sama", Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    // The id stored in the session, read with the shared preference name and
                    // secret.
                    params.put("id", prefs.getString("id"));
                    params.put("old_password", etOld.getText().toString());
                    params.put("new_password", etNew.getText().toString());
                    FormPost.send(changepass_hrd.this, "change_password_hrd", params, null);
                }
            }
        });
    }
}
