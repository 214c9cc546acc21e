// Stand-in for com.google.android.libraries:places (this API is not served by the registry),
// written from its callers in this app (daftar_activity). The intent opens the stand-in
// AutocompleteActivity; its answer is read back with getPlaceFromIntent / getStatusFromIntent.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {

    static final String EXTRA_MODE = "places/mode";
    static final String EXTRA_FIELDS = "places/fields";
    static final String EXTRA_PLACE = "places/selected_place";
    static final String EXTRA_STATUS = "places/status";

    private Autocomplete() {}

    /** The Place of a RESULT_OK answer, or null when the Intent holds none. */
    public static Place getPlaceFromIntent(Intent intent) {
        if (intent == null) return null;
        intent.setExtrasClassLoader(Place.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    /** The Status of an AutocompleteActivity.RESULT_ERROR answer, or null when the Intent holds none. */
    public static Status getStatusFromIntent(Intent intent) {
        if (intent == null) return null;
        intent.setExtrasClassLoader(Status.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public Intent build(Context context) {
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field f : fields) names.add(f.name());
            // The mode is put in the intent, but the stub's AutocompleteActivity never reads it.
            // FULLSCREEN and OVERLAY therefore look the same here, unlike the real widget, which
            // lays them out differently.
            return new Intent(context, AutocompleteActivity.class)
                    .putExtra(EXTRA_MODE, mode.name())
                    .putStringArrayListExtra(EXTRA_FIELDS, names);
        }
    }
}
