/*
 * Loads the HRD user's profile into the form on open, lets the user edit it, and posts it back
 * with FormPost.send. The session id ties both calls to the same account. The save button sends
 * only when every box is filled and a gender is chosen.
 */
package com.valmemex.absenlite_hrd;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the signed-in HRD user's own name, gender (L or P), phone and address. The saved name
 * goes into the session too.
 */
public class editinfo_hrd extends AppCompatActivity {

    EditText etNama, etHp, etAlamat;
    RadioButton rbL, rbP;
    SecurePreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editinfo_hrd);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Edit Info");
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        etNama = findViewById(R.id.namaTxt);
        etHp = findViewById(R.id.hpTxt);
        etAlamat = findViewById(R.id.alamatTxt);
        rbL = findViewById(R.id.jkL);
        rbP = findViewById(R.id.jkP);

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every text box must be non-empty and one of the two radio buttons checked. A
                // loaded jk other than L or P leaves both unchecked, which blocks saving until one
                // is picked.
                if (!etNama.getText().toString().equals("") && !etHp.getText().toString().equals("")
                        && !etAlamat.getText().toString().equals("") && (rbL.isChecked() || rbP.isChecked())) {
                    saveInfo();
                } else {
                    Toast.makeText(editinfo_hrd.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Called after the views are found and the button is wired, so the reply has fields to
        // fill. Until it arrives the boxes are empty, and a save attempt is refused.
        loadInfo();
    }

    private void loadInfo() {
        FormPost.load(this, "info_hrd?id=" + prefs.getString("id"), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing key stops the filling at that point; the fields after it keep
                    // their previous text.
                    etNama.setText(response.getString("nama"));
                    etHp.setText(response.getString("hp"));
                    etAlamat.setText(response.getString("alamat"));
                    rbL.setChecked(response.getString("jk").equals("L"));
                    rbP.setChecked(response.getString("jk").equals("P"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void saveInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", prefs.getString("id"));
        params.put("nama", etNama.getText().toString());
        // Validation has ensured one button is checked, so anything other than L is P.
        params.put("jk", rbL.isChecked() ? "L" : "P");
        params.put("hp", etHp.getText().toString());
        params.put("alamat", etAlamat.getText().toString());
        FormPost.send(this, "edit_info_hrd", params, new Runnable() {
            @Override
            public void run() {
                // Runs before FormPost finishes the screen, so etNama still holds the name that
                // was sent. Storing it keeps the session name in step with the server.
                prefs.put("nama", etNama.getText().toString());
            }
        });
    }
}
