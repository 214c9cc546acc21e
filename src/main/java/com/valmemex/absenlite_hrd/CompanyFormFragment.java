/*
 * Shows the company section of a registration form inside a daftar_activity host, which keeps the
 * entered values in its own fields. When the view is built, each text box is filled from the
 * host's companyFields list. After that, every edit is written back to the same index, so the host
 * holds the current form even when this fragment's views are discarded. The business-field spinner
 * is filled from a server list fetched with Volley, and the chosen entry's id goes to index 6.
 * Choosing "Lain-lain" shows an extra text box whose text goes to the host's bidangOther.
 */
package com.valmemex.absenlite_hrd;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CompanyFormFragment extends Fragment {

    EditText namaPtInput;
    EditText alamatInput;
    EditText telpInput;
    EditText faxInput;
    EditText emailInput;
    EditText webInput;
    EditText customBidangInput;

    TextView locNameText;
    TextView setLokasiText;

    Spinner bidangSpinner;

    /**
     * Spinner names and the ids at the same positions. Both stay null until the bidang request
     * answers, and each answer replaces them with new lists.
     */
    ArrayList<String> namaBidangList;
    ArrayList<String> idBidangList;

    /**
     * Host activity that holds the shared form state; every listener below writes into it.
     */
    daftar_activity daftarActivity;
    ApiUrls serverConfig;
    Context context;

    LinearLayout customContainer;
    /**
     * Custom-field row, inflated once and then attached to or detached from customContainer as the
     * selection changes. Because the same instance is reused, its text survives switching away and
     * back.
     */
    View customView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View layout = inflater.inflate(R.layout.daftar_persuhaan, container, false);
        // initViews casts this same context to daftar_activity, so a host of any other type fails
        // there with ClassCastException.
        context = container.getContext();

        new SecurePreferences(context, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        serverConfig = new ApiUrls();

        initViews(layout);

        return layout;
    }

    private void initViews(View view){

        LinearLayout parentView = view.findViewById(R.id.parent_layout);
        // Returning false leaves the touch unconsumed, so the views under it still receive it
        // after the keyboard is hidden.
        parentView.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View view, MotionEvent event) {
                                              hideKeyboard(view);
                                              return false;
                                          }
                                      }
        );

        namaPtInput = view.findViewById(R.id.namaPtTxt);
        alamatInput = view.findViewById(R.id.alamatTxt);
        telpInput = view.findViewById(R.id.telpTxt);
        faxInput = view.findViewById(R.id.faxTxt);
        emailInput = view.findViewById(R.id.emailTxt);
        webInput = view.findViewById(R.id.webTxt);
        bidangSpinner = view.findViewById(R.id.bidangSpinner);
        setLokasiText = view.findViewById(R.id.setLokasi);
        locNameText = view.findViewById(R.id.locName);

        daftarActivity = (daftar_activity) context;

        // Values are restored before any TextWatcher is attached, so this prefill does not echo
        // back into setCompanyField. companyFields must already hold entries at indices 0 to 6,
        // since loadBidang reads index 6.
        namaPtInput.setText(daftarActivity.companyFields.get(0));
        alamatInput.setText(daftarActivity.companyFields.get(1));
        telpInput.setText(daftarActivity.companyFields.get(2));
        faxInput.setText(daftarActivity.companyFields.get(3));
        emailInput.setText(daftarActivity.companyFields.get(4));
        webInput.setText(daftarActivity.companyFields.get(5));
        // The request is asynchronous, so its response is handled only after the spinner listener
        // below has been attached.
        loadBidang();
        locNameText.setText(daftarActivity.officeLocationDetail);

        customContainer = view.findViewById(R.id.custom);
        customView = LayoutInflater.from(context).inflate(R.layout.custom_bidang, null);
        customBidangInput = customView.findViewById(R.id.customBid);
        // Set before the watcher is added, for the same reason as the fields above.
        customBidangInput.setText(daftarActivity.bidangOther);

        customBidangInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole current text on every change, so the host keeps the full value
                // rather than a fragment of it.
                daftarActivity.setBidangOther(customBidangInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        namaPtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 0; the watchers that follow do the same for indices 1 to 5, in the order
                // the inputs were filled.
                daftarActivity.setCompanyField(0, namaPtInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        alamatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                daftarActivity.setCompanyField(1, alamatInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        telpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                daftarActivity.setCompanyField(2, telpInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        faxInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                daftarActivity.setCompanyField(3, faxInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                daftarActivity.setCompanyField(4, emailInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        webInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                daftarActivity.setCompanyField(5, webInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bidangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes idBidangList, which lines up with the adapter's names. The list
                // is non-null here because the adapter exists only after loadBidang's response has
                // built both lists.
                daftarActivity.setCompanyField(6, idBidangList.get(position));
                // The free-text field is shown only for the "Lain-lain" entry
                if (parent.getSelectedItem().toString().equals("Lain-lain")){
                    customContainer.addView(customView);
                } else {
                    // Only detaches the row; bidangOther keeps its last text, because only the
                    // watcher writes it.
                    customContainer.removeAllViews();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setLokasiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                daftarActivity.openMapPicker(2);
            }
        });
    }

    private void loadBidang(){
        // The endpoint is expected to return a JSON array of objects, each with "id" and
        // "nama_bidang" fields.
        String url = serverConfig.getBaseUrl() + "absensi_lite/rest_lite/bidang";

        JsonArrayRequest getBidang = new JsonArrayRequest(
                JsonArrayRequest.Method.GET,
                url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        namaBidangList = new ArrayList<String>();
                        idBidangList = new ArrayList<String>();

                        // An entry whose fields cannot be read is logged by the catch, and the
                        // loop continues with the next one.
                        for (int i = 0; i < response.length(); i++){
                            try {
                                idBidangList.add(response.getJSONObject(i).getString("id"));
                                namaBidangList.add(response.getJSONObject(i).getString("nama_bidang"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ArrayAdapter<String> bidangAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, namaBidangList);

                        bidangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        bidangSpinner.setAdapter(bidangAdapter);

                        // Restores the earlier choice by matching the id stored at index 6.
                        // Example: stored "3" with ids ["1","3"] selects position 1. With no
                        // match, the spinner stays on its first entry.
                        for (int i = 0; i < idBidangList.size(); i++) {
                            if (idBidangList.get(i).equals(daftarActivity.companyFields.get(6))) {
                                bidangSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the spinner gets no adapter, so no business field can be
                        // chosen and index 6 keeps its prior value.
                        Log.d("Error", ""+error.getMessage());
                    }
                });

        ApiUrls.requestQueue(context).add(getBidang);
    }

    /**
     * HIDE_NOT_ALWAYS keeps the keyboard up if the user opened it explicitly; the view only
     * supplies the window token.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
