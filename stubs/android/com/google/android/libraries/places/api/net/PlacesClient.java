// Stand-in for com.google.android.libraries:places (this API is not served by the registry),
// written from its callers in this app (daftar_activity).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/**
 * Only findCurrentPlace is declared here; the real PlacesClient also has fetchPlace and
 * findAutocompletePredictions.
 */
public interface PlacesClient {
    Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request);
}
