/*
 * Loads the company's profile into six boxes when the screen opens and sends the edited values
 * back when Save is tapped. FIELDS, BOXES and inputs are parallel arrays: index i ties a server
 * field to its layout id and to the EditText found for it in onCreate, so every loop in the class
 * relies on that shared order. Save first checks that every box except fax is filled, then posts
 * all six values with the company id taken from the session.
 */
package com.valmemex.absenlite_hrd;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Edits the company's name, address, phone, fax, email and website. The saved name goes into the
 * session as nama_perusahaan.
 */
public class editptinfo_hrd extends AppCompatActivity {

    /** Server field names, in the order of the form's boxes. */
    static final String[] FIELDS = {"pNama", "pAlamat", "pTelp", "pFax", "pEmail", "pWebsite"};
    /**
     * Must keep the length and order of FIELDS, because onCreate indexes both arrays with the same
     * i: a shorter array throws, and a reordered one fills the wrong box.
     */
    static final int[] BOXES = {R.id.namaPtTxt, R.id.alamatTxt, R.id.telpTxt, R.id.faxTxt, R.id.emailTxt, R.id.webTxt};

    EditText[] inputs = new EditText[FIELDS.length];
    SecurePreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editptinfo_hrd);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Edit Info Perusahaan");
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        for (int i = 0; i < FIELDS.length; i++) {
            inputs[i] = findViewById(BOXES[i]);
        }

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fax (index 3) may stay empty.
                for (int i = 0; i < FIELDS.length; i++) {
                    // Only an empty string is refused, so a box holding just spaces passes and is
                    // sent as typed.
                    if (i != 3 && inputs[i].getText().toString().equals("")) {
                        Toast.makeText(editptinfo_hrd.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                saveInfo();
            }
        });

        loadInfo();
    }

    private void loadInfo() {
        FormPost.load(this, "info_perusahaan?id_perusahaan=" + prefs.getString("id_perusahaan"), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                for (int i = 0; i < FIELDS.length; i++) {
                    // isNull is true both for a missing key and for a JSON null, which optString
                    // would otherwise turn into text, so either case leaves the box empty.
                    inputs[i].setText(response.isNull(FIELDS[i]) ? "" : response.optString(FIELDS[i]));
                }
            }
        });
    }

    private void saveInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id_perusahaan", prefs.getString("id_perusahaan"));
        for (int i = 0; i < FIELDS.length; i++) {
            params.put(FIELDS[i], inputs[i].getText().toString());
        }
        FormPost.send(this, "edit_perusahaan", params, new Runnable() {
            @Override
            public void run() {
                // Index 0 is pNama, the name box; its text is read when this runs, not when the
                // request was built.
                prefs.put("nama_perusahaan", inputs[0].getText().toString());
            }
        });
    }
}
