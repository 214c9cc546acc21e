// Stand-in for com.google.android.libraries:places (this API is not served by the registry),
// written from its callers in this app (daftar_activity). A small search screen built in code:
// the typed address is looked up with android.location.Geocoder; the first match comes back as
// the Place (address line + LatLng) with RESULT_OK, no match or a failed lookup as RESULT_ERROR
// with a Status. Declare in the manifest:
// <activity android:name="com.google.android.libraries.places.widget.AutocompleteActivity" />
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {

    /** Result code of a failed search; Autocomplete.getStatusFromIntent tells why. */
    public static final int RESULT_ERROR = 2;

    private EditText query;
    private Button search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        query = new EditText(this);
        query.setHint("Search address");
        query.setSingleLine(true);
        query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            search();
            return true;
        });
        search = new Button(this);
        search.setText("Search");
        search.setOnClickListener(v -> search());

        root.addView(query, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * The stub never offers a list of suggestions. Each search returns at once with the first
     * Geocoder match or an error, unlike the real widget, which shows Places predictions for the
     * user to pick from.
     */
    private void search() {
        final String text = query.getText().toString().trim();
        if (text.isEmpty()) {
            query.setError("Type an address");
            return;
        }
        if (!Geocoder.isPresent()) {
            fail(CommonStatusCodes.ERROR, "Geocoder not available");
            return;
        }
        search.setEnabled(false);
        Geocoder geocoder = new Geocoder(this);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                @Override public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> deliver(text, addresses));
                }
                @Override public void onError(String errorMessage) {
                    runOnUiThread(() -> fail(CommonStatusCodes.NETWORK_ERROR, errorMessage));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(text, 1);
                    runOnUiThread(() -> deliver(text, addresses));
                } catch (IOException | RuntimeException e) {
                    runOnUiThread(() -> fail(CommonStatusCodes.NETWORK_ERROR, String.valueOf(e.getMessage())));
                }
            }).start();
        }
    }

    private void deliver(String text, List<Address> addresses) {
        if (isFinishing()) return;
        Address a = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        if (a == null || !a.hasLatitude() || !a.hasLongitude()) {
            fail(CommonStatusCodes.ERROR, "No address found for \"" + text + "\"");
            return;
        }
        List<String> fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        if (fields == null) fields = new ArrayList<>();
        // The address is the Geocoder's first address line, or the typed text when the match has
        // no lines. The real widget returns the formatted address from the Places service instead.
        String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : text;
        Place place = new Place(fields.contains(Place.Field.ADDRESS.name()) ? line : null,
                fields.contains(Place.Field.LAT_LNG.name()) ? new LatLng(a.getLatitude(), a.getLongitude()) : null);
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
        finish();
    }

    private void fail(int statusCode, String message) {
        if (isFinishing()) return;
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, new Status(statusCode, message)));
        finish();
    }
}
