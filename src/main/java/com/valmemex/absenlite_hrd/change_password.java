/*
 * Checks the two password boxes on the device and sends only the first one, through FormPost.send,
 * to change_password_member. The account id comes from the launching intent, not from the session,
 * so the screen that starts this one must supply id_user.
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
 * Sets a new password for the employee in the "id_user" extra. Closes once the server accepts it.
 */
public class change_password extends AppCompatActivity {

    EditText etPassword, etRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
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

        etPassword = findViewById(R.id.newPassword);
        etRepeat = findViewById(R.id.retypePassword);

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etPassword.getText().toString();
                // Empty fields are checked first, so two empty boxes report missing fields, not a
                // mismatch.
                if (password.equals("") || etRepeat.getText().toString().equals("")) {
                    Toast.makeText(change_password.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else if (!password.equals(etRepeat.getText().toString())) {
                    // The comparison is exact, so case and spaces count: "abc " and "abc" differ.
                    Toast.makeText(change_password.this, "Password dan Re-Type Password tidak sama", Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    // getStringExtra returns null when the intent carries no id_user extra.
                    params.put("id", getIntent().getStringExtra("id_user"));
                    params.put("password", password);
                    FormPost.send(change_password.this, "change_password_member", params, null);
                }
            }
        });
    }
}
