/*
 * Runs a three-step sign-up screen for account, personal and company data, showing each step as a
 * fragment in one container and checking the current step before the shared Next button moves on.
 * Entered values live in three fixed-size string lists owned by the activity and written through
 * index-based setters, alongside two coordinate pairs and two address labels picked on a reusable
 * map dialog. openMapPicker marks which pair is being edited, and marker drags, current-location
 * lookups and Places autocomplete results all read that flag to decide which pair and label to
 * update. On the last step every value and an optional scaled photo go to the server as one
 * multipart POST, and a success reply opens the next screen with the returned code.
 */
package com.valmemex.absenlite_hrd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onMapReady does real work among the listener methods; the GoogleApiClient callbacks just
 * log or do nothing, and onLocationChanged is empty.
 */
public class daftar_activity extends AppCompatActivity implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set up in onCreate with high accuracy, a 12000 ms interval and a 3000 ms fastest interval.
     */
    public LocationRequest locationRequest;
    public FusedLocationProviderClient fusedLocationClient;
    public GoogleApiClient googleApiClient;
    /**
     * Stays null until onMapReady runs, and showMarkerAt and requestCurrentLocation dereference
     * it, so both depend on the map having loaded first.
     */
    public GoogleMap googleMap;
    /**
     * Personal coordinates, posted as "lat" and "long"; they stay 0.0 until the first location
     * fix, a marker drag or an autocomplete pick sets them.
     */
    public double longitude1,latitude1;
    /**
     * Office coordinates, posted as "latitude" and "longitude" and updated by the same three paths
     * as the personal pair when the office target is being picked.
     */
    public double longitude2,latitude2;
    /**
     * Built once in onCreate around the inflated map view and shown again for each target, so the
     * same MapView and GoogleMap serve both pickers.
     */
    AlertDialog mapDialog;
    AlertDialog.Builder mapDialogBuilder;
    View mapDialogView;
    /**
     * Holds the one marker on the map; showMarkerAt removes it before adding a new one, so at most
     * one marker is tracked at a time.
     */
    Marker currentMarker;
    /**
     * Supplies the base URL and the request queue used by submitRegistration.
     */
    ApiUrls serverConfig;
    //VARIABLE UNTUK MENYIMPAN LOKASI ALAMAT PERSONAL
    String locationDetail = "Lokasi Alamat Berdasarkan Map";
    // VARIABLE UNTUK MENYIMPAN LOKASI ALAMAT LOKASI PERUSAHAAN
    String officeLocationDetail = "Lokasi Alamat Berdasarkan Map";
    // Variable untuk menyimpan langkah proses pendaturan, sebanyak 3 langkah (berapapun hitungan pada fragment xml)
    int step = 0;
    /**
     * Created in onCreate after Places is initialized; requestCurrentLocation uses it to look up
     * the likeliest nearby place.
     */
    PlacesClient placesClient;
    // DATA ISIAN : BAGIAN ACCOUNT, PERSONAL, PERUSAHAAN
    ArrayList<String> accountFields, profileFields, companyFields;
    // BIDANG KERJA LAINNYA
    public String bidangOther = "";
    // GAMBAR : BAGIAN PERSONAL
    Uri photoUri;
    /**
     * Its label reads "DAFTAR" on the company step and goes back to "NEXT" when the user returns
     * to the personal step.
     */
    Button nextButton;
    // status google map di tap
    Boolean pickingPrimary = false, pickingSecondary = false;
    /**
     * False until the first location fix, which seeds both coordinate pairs at once; later fixes
     * update only the pair being picked.
     */
    Boolean hasLocation = false;
    private static boolean isValidEmail(String email) {

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
    /**
     * Untuk menampilkan marker pada peta dengan Objek LatLng sebagai parameter
     * @param latLng Objek LatLng model dari berdasarkan location marker dipindah / requestLocation()
     */
    private void showMarkerAt(LatLng latLng) {
        // Removes the previous marker so that only one draggable marker is on the map; the
        // marker-drag listener reads its final position.
        if(currentMarker!=null){
            currentMarker.remove();
        }
        currentMarker = googleMap.addMarker(new MarkerOptions().position(latLng).draggable(true).title("Your Position"));
        // Zoom level 20 is close street level; the camera moves at once, without animation.
        CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(latLng,20);
        googleMap.moveCamera(cam);
    }

    /**
     * Validasi ketika user berada pada pendaftaran step-1 yaitu Daftar Account / User
     * @return boolean
     */
    private boolean validateAccountStep() {
        // Indices are 0 email, 1 password and 2 re-typed password, matching how getParams reads
        // the list; the loop stops at the first empty field, so only one toast is shown.
        boolean isValid = true;
        for (int i=0;i<3;i++) {
            if (accountFields.get(i).equals("")) {
                Toast.makeText(daftar_activity.this,"Mohon isi semua field",Toast.LENGTH_SHORT).show();
                isValid = false;
                break;
            }
        }
        // The format and match checks run only after all three fields are non-empty, and the
        // else-if means at most one of their toasts appears.
        if (isValid) {
            if (!isValidEmail(accountFields.get(0))) {
                Toast.makeText(daftar_activity.this,"Mohon input email dengan benar",Toast.LENGTH_SHORT).show();
                isValid = false;
            }
            else if (!accountFields.get(1).equals(accountFields.get(2))) {
                Toast.makeText(daftar_activity.this,"Password dan Re-Type Password tidak sama",Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Validasi ketika user berada pada pendaftaran step-2 yaitu Daftar Profile / Data User
     * @return boolean
     */
    private boolean validateProfileStep() {
        // Profile indices 4 and 5 may be empty; index 4 is seeded with a placeholder in
        // initFieldLists, so in practice only 0 to 3 must be filled.
        boolean isValid = true;
        for (int i=0;i<6;i++) {
            if (profileFields.get(i).equals("") && i != 5 && i != 4) {
                Toast.makeText(daftar_activity.this,"Mohon isi semua field",Toast.LENGTH_SHORT).show();
                isValid = false;
                break;
            }
        }
        if (isValid) {
             // Index 5 is posted as "nik"; it may stay empty, but if filled it must be exactly 16
             // characters, so a 15-digit entry is rejected.
             if (!profileFields.get(5).equals("") && profileFields.get(5).length() != 16) {
                Toast.makeText(daftar_activity.this,"Mohon input nik dengan benar (16 Digit)!",Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Validasi ketika user berada pada pendaftaran step-3 yaitu Daftar Informasi Company / Business Form
     * @return boolean
     */
    private boolean validateCompanyStep() {
        // Every company field except index 3, posted as "pFax", is required; the loop covers all
        // seven slots created in initFieldLists.
        boolean isValid = true;
        for (int i=0;i<7;i++) {
            if (companyFields.get(i).equals("") && i != 3) {
                Toast.makeText(daftar_activity.this,"Mohon isi semua field",Toast.LENGTH_SHORT).show();
                isValid = false;
                break;
            }
        }
        if (isValid) {
            // Index 4 is posted as "pEmail" and must pass the same pattern as the account email.
            if (!isValidEmail(companyFields.get(4))) {
                Toast.makeText(daftar_activity.this,"Mohon input email dengan benar",Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Untuk submit data dari program android ke script php server
     */
    private void submitRegistration() {
        // Modal progress dialog shown for the request's lifetime; both the success and the error
        // listeners dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(this,"","Connecting",true);
        // The endpoint path is appended to the base URL from ApiUrls, so changing the server
        // changes only that class.
        String url = serverConfig.getBaseUrl() + "absensi_lite/rest_lite/daftar_member_hrd"; //EDIT ALAMAT URL
        // An anonymous MultipartRequest subclass supplies the text fields through getParams and
        // the optional image through getDataParts; the two listeners handle the reply on the main
        // thread.
        Request<NetworkResponse> request = new MultipartRequest(Request.Method.POST, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                // Dismissing is skipped once the activity is finishing, so the dialog is not
                // touched while its window is closing.
                if (!isFinishing())
                    progressDialog.dismiss();
                String resultResponse = null;
                try {
                    // Decodes the body with the charset from the response headers; if that fails,
                    // resultResponse stays null and the JSON parse below throws.
                    resultResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resultResponse);
                    // The server reply must carry an "error" key; only the value "no" counts as
                    // success, and any other value shows the server's "error_detail" text.
                    String error = jsonObject.getString("error");
                    if (error.equals("no")) {
                        Toast.makeText(getApplicationContext(), "Sukses", Toast.LENGTH_SHORT).show();
                        // On success the returned "kode_unik" goes to the next screen under the
                        // extra "kode", and finish() takes this screen off the back stack.
                        Intent intent = new Intent(daftar_activity.this,qrview.class);
                        intent.putExtra("kode",jsonObject.getString("kode_unik"));
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Toast.makeText(getApplicationContext(),jsonObject.getString("error_detail"),Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing key or a body that is not JSON both end here, with a generic
                    // invalid-response toast.
                    Toast.makeText(getApplicationContext(), "Respon server tidak valid", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing())
                    progressDialog.dismiss();
                // Concatenating with an empty string turns a null error message into the text
                // "null" instead of passing null to makeText.
                Toast.makeText(getApplicationContext(),""+error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, MultipartRequest.DataPart> getDataParts() {
                Map<String, MultipartRequest.DataPart> params = new HashMap<>();
                // The image part named "ktp" is added only when setPhotoUri was given a non-null
                // Uri; if reading fails, the request is still sent without the image.
                if (photoUri!=null) {
                    try {
                        params.put("ktp", new MultipartRequest.DataPart("foto.png", readPhotoBytes()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Maps list slots to server keys: profile 0 name, 1 gender, 2 address, 3 phone, 5
                // nik; account 0 email, 1 password; company 0 name, 1 address, 2 phone, 3 fax, 4
                // email, 5 website, 6 field of work.
                Map<String, String> params = new HashMap<>();
                params.put("nama",profileFields.get(0));
                params.put("nik",profileFields.get(5));
                params.put("email",accountFields.get(0));
                params.put("password",accountFields.get(1));
                params.put("jk",profileFields.get(1));
                params.put("hp",profileFields.get(3));
                params.put("alamat",profileFields.get(2));
                params.put("pNama",companyFields.get(0));
                params.put("pAlamat",companyFields.get(1));
                // Doubles are turned into strings by concatenation, so an unset pair is sent as
                // "0.0".
                params.put("lat",""+latitude1);
                params.put("long",""+longitude1);
                params.put("latitude",""+latitude2);
                params.put("longitude",""+longitude2);
                params.put("pTelp",companyFields.get(2));
                params.put("pEmail",companyFields.get(4));
                params.put("pWebsite",companyFields.get(5));
                params.put("pFax",companyFields.get(3));
                params.put("pBidang",companyFields.get(6));
                params.put("bidang_other",bidangOther);
                params.put("loc_detail",locationDetail);
                params.put("pLoc",officeLocationDetail);
                return params;
            }

            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Logs the raw body before passing the response to the parent parser
                    // unchanged.
                    Log.d("Hasil",new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };
        // The second argument of 0 means Volley makes no retries after the first attempt fails.
        request.setRetryPolicy(new DefaultRetryPolicy(0,0,1));
        // The request joins the queue from ApiUrls and runs there in the background.
        ApiUrls.requestQueue(this).add(request);
    }

    /**
     * Untuk mendapatkan alamat berdasarkan Lat dan Lng, dengan menggunakan geocoder
     * @param lt latitude
     * @param ln longitude
     * @return String address
     */
    private String reverseGeocode(double lt,double ln) {
        // Returns an empty string when geocoding throws; otherwise it joins every address line of
        // the first match, each followed by a newline.
        String address = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    lt,ln,1);
            if (addressList != null) {
                Address returnedAddress = addressList.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // The upper bound is inclusive because getMaxAddressLineIndex returns the last
                // valid index, not a count.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                address = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Memperbarui marker pada google map berdasarkan lokasi terakhir dari FusedLocationProviderClient.
     * Saat lokasi sedang dipilih, alamat diisi dari tempat terdekat (Places API) yang paling mungkin.
     */
    @SuppressLint("MissingPermission")
    private void requestCurrentLocation() {
      // Clears all map overlays before the new fix is shown; showMarkerAt then adds the fresh
      // marker.
      googleMap.clear();
        // Work goes on only if fine or coarse location is granted; with neither, the method does
        // nothing beyond clearing the map.
        if (ActivityCompat.checkSelfPermission(daftar_activity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(daftar_activity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }
        else {
            googleMap.setMyLocationEnabled(true);

            // getLastLocation is asynchronous and can yield null, and in that case no coordinates
            // change and no marker is drawn.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(final Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                                Log.d("aLoc2",pickingSecondary+"");
                                Log.d("aLoc1",pickingPrimary+"");
                                // On the first fix both pairs receive the device position, so the
                                // office pair starts at the same point as the personal pair.
                                if (!hasLocation){
                                    longitude1 = location.getLongitude();
                                    latitude1 = location.getLatitude();
                                    longitude2 = location.getLongitude();
                                    latitude2 = location.getLatitude();
                                    hasLocation = true;
                                }
                                else {
                                    // After the first fix, a new fix moves only the pair whose
                                    // picking flag is set; with neither flag set, no coordinates
                                    // change.
                                    if (pickingPrimary) {
                                        longitude1 = location.getLongitude();
                                        latitude1 = location.getLatitude();
                                    }
                                    else if (pickingSecondary) {
                                        longitude2 = location.getLongitude();
                                        latitude2 = location.getLatitude();
                                    }
                                    // Use fields to define the data types to return.
                                    List<Place.Field> placeFields = Arrays.asList(Place.Field.ADDRESS);

// Use the builder to create a FindCurrentPlaceRequest.
                                    FindCurrentPlaceRequest request =
                                            FindCurrentPlaceRequest.builder(placeFields).build();
                                    // findCurrentPlace needs fine location; with only coarse
                                    // granted, this returns before showMarkerAt, so the marker is
                                    // not moved for this fix.
                                    if (ActivityCompat.checkSelfPermission(daftar_activity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    else {
                                        // Call findCurrentPlace and handle the response (first check that the user has granted permission).
                                        placesClient.findCurrentPlace(request).addOnSuccessListener(new OnSuccessListener<FindCurrentPlaceResponse>() {
                                            @Override
                                            public void onSuccess(FindCurrentPlaceResponse findCurrentPlaceResponse) {
                                                // The response lists candidate places with
                                                // likelihoods; an empty list leaves the address
                                                // labels unchanged.
                                                List<PlaceLikelihood> currentPlaces = findCurrentPlaceResponse.getPlaceLikelihoods();
                                                // No known place nearby: no address to fill in.
                                                if (currentPlaces.isEmpty()) {
                                                    return;
                                                }
                                                // Linear scan for the highest likelihood; for 0.2,
                                                // 0.5 and 0.3 it picks the second entry, and on ties
                                                // the earlier entry is kept.
                                                PlaceLikelihood currentPlace = currentPlaces.get(0);
                                                // Finding Max Value of Likelihood
                                                for (int x=1;x<currentPlaces.size();x++) {
                                                    if (currentPlaces.get(x).getLikelihood() > currentPlace.getLikelihood()) {
                                                        currentPlace = currentPlaces.get(x);
                                                    }
                                                }
                                                // The cast assumes the fragment in daftarContent
                                                // matches the flag: PersonalDataFragment while
                                                // picking the personal location, CompanyFormFragment
                                                // while picking the office.
                                                if (pickingPrimary) {
                                                    PersonalDataFragment profile = (PersonalDataFragment) getSupportFragmentManager().findFragmentById(R.id.daftarContent);
                                                    profile.locationNameView.setText(currentPlace.getPlace().getAddress());
                                                    locationDetail = currentPlace.getPlace().getAddress();
                                                }
                                                else if (pickingSecondary) {
                                                    CompanyFormFragment form = (CompanyFormFragment) getSupportFragmentManager().findFragmentById(R.id.daftarContent);
                                                    form.locNameText.setText(currentPlace.getPlace().getAddress());
                                                    officeLocationDetail = currentPlace.getPlace().getAddress();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                            }
                                        });
                                    }
                                }

                                // The marker moves to the device position whether or not the place
                                // lookup was started.
                                showMarkerAt(latLng);
                            }
                        }
                    });
        }

    }

    /**
     * Method yang dipanggil saat create daftar_activity
     */
    private void initFieldLists ( ) {
        // Sizes 3, 6 and 7 must match the loop bounds in the validators and the indices read in
        // getParams, because the setters use set(), which fails on an index outside the list.
        accountFields = new ArrayList<>();
        profileFields = new ArrayList<>();
        companyFields = new ArrayList<>();
        for (int x = 0; x < 3; x++) {
            accountFields.add("");
        }
        for (int z = 0; z < 6; z++) {
            // Index 4 starts with a non-empty placeholder, so it never fails the empty check even
            // before the user attaches anything.
            if (z == 4)
                profileFields.add("File Lampiran");
            else
                profileFields.add("");
        }
        for (int y = 0; y < 7; y++) {
            companyFields.add("");
        }
    }

    /**
     * Untuk menampilkan map dan menandai ke untuk pemilihan lokasi
     * 1 = Personal
     * 2 = Company
     * @param index integer
     */
    public void openMapPicker(int index) {
        // Shows the dialog, then sets the flag the map callbacks read; an index other than 1 or 2
        // shows the dialog without a target, so drags then change nothing.
        mapDialog.show();
        if (index == 1) {
            pickingPrimary = true;
            showMarkerAt(new LatLng(latitude1,longitude1));
        }
        else if (index == 2) {
            pickingSecondary = true;
            showMarkerAt(new LatLng(latitude2,longitude2));
        }
    }

    /**
     * Method Instance. Saat map google siap digunakan, method ini dipanggil.
     * @param googleMap Objek GoogleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in the field so later calls can draw on the map; all listeners below are set only
        // when a location permission is granted.
        this.googleMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (ActivityCompat.checkSelfPermission(daftar_activity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(daftar_activity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }
        else {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Returning false lets the map also run its default handling of the button on top of
            // the refresh.
            this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    requestCurrentLocation();
                    return false;
                }
            });

            // Only drag end is handled; the pair and label updated depend on which picking flag is
            // set, and the address comes from reverseGeocode.
            this.googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    LatLng latLng = marker.getPosition();
                    if (pickingPrimary) {
                        // Example: dragging the personal marker to (-6.2, 106.8) stores those
                        // values in latitude1 and longitude1, then fills both the fragment label
                        // and locationDetail from reverse geocoding.
                        latitude1 = latLng.latitude;
                        longitude1 = latLng.longitude;
                        PersonalDataFragment profile = (PersonalDataFragment) getSupportFragmentManager().findFragmentById(R.id.daftarContent);
                        profile.locationNameView.setText(reverseGeocode(latitude1,longitude1));
                        locationDetail = reverseGeocode(latitude1,longitude1);
                    }
                    else if (pickingSecondary) {
                        latitude2 = latLng.latitude;
                        longitude2 = latLng.longitude;
                        CompanyFormFragment form = (CompanyFormFragment) getSupportFragmentManager().findFragmentById(R.id.daftarContent);
                        form.locNameText.setText(reverseGeocode(latitude2,longitude2));
                        officeLocationDetail = reverseGeocode(latitude2,longitude2);
                    }
                }

                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }
            });
            Log.d("Status", "Map Ready");
            // The first current-location request runs as soon as the map is ready, which is what
            // sets hasLocation and seeds both pairs.
            requestCurrentLocation();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Method instance. Dipanggil saat GoogleApiClient berhasil terhubung.
     * @param bundle Objek Bundle
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Connection success is only logged; no location updates are requested from this client.
        Log.d("Status","Sukses");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult bestResult) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 15 is the request code passed to startActivityForResult for the autocomplete overlay, so
        // other results pass through untouched.
        if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                // The returned place carries ADDRESS and LAT_LNG because those were the fields
                // requested when the intent was built.
                Place place = Autocomplete.getPlaceFromIntent(data);
                if (pickingPrimary) {
                    longitude1 = place.getLatLng().longitude;
                    latitude1 = place.getLatLng().latitude;
                    PersonalDataFragment profile = (PersonalDataFragment) getSupportFragmentManager().findFragmentById(R.id.daftarContent);
                    profile.locationNameView.setText(place.getAddress().toString());
                    locationDetail = place.getAddress().toString();
                }
                else if (pickingSecondary) {
                    longitude2 = place.getLatLng().longitude;
                    latitude2 = place.getLatLng().latitude;
                    CompanyFormFragment form = (CompanyFormFragment) getSupportFragmentManager().findFragmentById(R.id.daftarContent);
                    form.locNameText.setText(place.getAddress().toString());
                    officeLocationDetail = place.getAddress().toString();
                }
                // The marker moves to the chosen place even if neither picking flag is set, though
                // then no coordinates are stored.
                showMarkerAt(place.getLatLng());
            }
            else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // Autocomplete failures are only logged; a cancelled pick changes nothing.
                Log.d("MapError",Autocomplete.getStatusFromIntent(data).getStatusMessage());
            }
        }
    }

    /**
     * Method override bawaan. untuk mengatasi tombol back secara custom
     */
    @Override
    public void onBackPressed() {
        // Uses the same step rules as the header back arrow: step 0 asks whether to cancel
        // sign-up, and steps 1 and 2 go one step back with the reverse slide animations.
        FragmentTransaction currentTransaction = getSupportFragmentManager().beginTransaction();
        if (step == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Apakah anda ingin batal daftar?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setTitle("Exit");
            dialog.show();
        }
        else if (step == 1) {
            // Going back to step 0 creates a fresh account fragment, so anything it shows must be
            // restored from the activity's lists, which keep their values.
            step = 0;
            currentTransaction.setCustomAnimations(R.animator.anim_enter_right, R.animator.anim_exit_left);
            currentTransaction.commit();
            currentTransaction.replace(R.id.daftarContent,new DaftarUserInfoFragment());
        }
        else if (step == 2) {
            // Puts back the Next label, because step 1 shows "NEXT" while the company step shows
            // "DAFTAR".
            nextButton.setText("NEXT");
            step = 1;
            currentTransaction.setCustomAnimations(R.animator.anim_enter_right, R.animator.anim_exit_left);
            currentTransaction.commit();
            currentTransaction.replace(R.id.daftarContent,new PersonalDataFragment());
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daftar);
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.abs_layout);
        AppCompatTextView textView = findViewById(R.id.tvTitle);
        textView.setText("DAFTAR USER");
        ImageView backAction = findViewById(R.id.backAction);
        FrameLayout cLayout = findViewById(R.id.daftarContent);
        // Any touch on the content area hides the keyboard; returning false lets the touch still
        // reach the views underneath.
        cLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                return false;
            }
        });
        String apiKey = getString(R.string.google_maps_key);

// Initialize Places.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), apiKey);
        }

// Create a new Places client instance.
        placesClient = Places.createClient(this);
        // Same step logic as onBackPressed, so the header arrow and the system back key behave
        // alike.
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction currentTransaction = getSupportFragmentManager().beginTransaction();
                if (step == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(daftar_activity.this);
                    builder.setMessage("Apakah anda ingin batal daftar?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setTitle("Exit");
                    dialog.show();
                }
                else if (step == 1) {
                    step = 0;
                    currentTransaction.setCustomAnimations(R.animator.anim_enter_right, R.animator.anim_exit_left);
                    currentTransaction.commit();
                    currentTransaction.replace(R.id.daftarContent,new DaftarUserInfoFragment());
                }
                else if (step == 2) {
                    nextButton.setText("NEXT");
                    step = 1;
                    currentTransaction.setCustomAnimations(R.animator.anim_enter_right, R.animator.anim_exit_left);
                    currentTransaction.commit();
                    currentTransaction.replace(R.id.daftarContent,new PersonalDataFragment());
                }
            }
        });
        serverConfig = new ApiUrls();
        // The lists are created before the first fragment transaction is committed, so the setters
        // can write into them as soon as the fragments call them.
        initFieldLists();

        mapDialogView = LayoutInflater.from(this).inflate(R.layout.setmap_layout,null);
        TextView editLocation = mapDialogView.findViewById(R.id.editWorkLocation);
        // Both fields are needed because onActivityResult reads the place's address and its
        // coordinates.
        List<Place.Field> fields = Arrays.asList(Place.Field.ADDRESS, Place.Field.LAT_LNG);
        editLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.OVERLAY, fields)
                        .build(daftar_activity.this);
                startActivityForResult(intent, 15);
            }
        });
        MapView mapView = mapDialogView.findViewById(R.id.setMapView);
        // MapView needs its lifecycle methods forwarded; onCreate must come before getMapAsync,
        // and onResume lets it render while the dialog is shown.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        mapView.onResume();
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(12000);
        locationRequest.setFastestInterval(3000);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        // Built here but connected in onStart and disconnected in onStop, tying the connection to
        // the activity's visible lifetime.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();

        mapDialogBuilder = new AlertDialog.Builder(this);
        mapDialogBuilder.setView(mapDialogView);
        // Dismissing the dialog by back or outside tap clears both picking flags, so later
        // location events no longer change either pair.
        mapDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Reset state dialog untuk picking location
                if (pickingPrimary)
                    pickingPrimary = false;
                if (pickingSecondary)
                    pickingSecondary = false;
            }
        });
        // OK clears the flags the same way, so the values already stored by drag or autocomplete
        // are kept.
        mapDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reset state dialog untuk picking location
                if (pickingPrimary)
                    pickingPrimary = false;
                if (pickingSecondary)
                    pickingSecondary = false;
            }
        });
        mapDialog = mapDialogBuilder.create();
        mapDialog.setTitle("Set Location");
        // Shows the account step first, matching the starting value 0 of step.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.daftarContent,new DaftarUserInfoFragment());
        transaction.commit();
         nextButton = findViewById(R.id.daftarBtn);
        // Each tap validates the current step; only a valid step moves forward, and on step 2 a
        // valid form submits instead of moving.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                switch (step) {
                    case 0: {
                        if (validateAccountStep()) {
                            step = 1;
                            transaction.setCustomAnimations(R.animator.anim_enter_left, R.animator.anim_exit_right);
                            transaction.replace(R.id.daftarContent,new PersonalDataFragment());
                            transaction.commit();
                        }
                        break;
                    }
                    case 1: {
                        if (validateProfileStep()) {
                            step = 2;
                            transaction.setCustomAnimations(R.animator.anim_enter_left, R.animator.anim_exit_right);
                            transaction.replace(R.id.daftarContent,new CompanyFormFragment());
                            transaction.commit();
                            ((Button) view).setText("DAFTAR");
                        }
                        break;
                    }
                    case 2: {
                        if (validateCompanyStep()) {
                            // step stays at 2, so this screen leaves only when the server reply
                            // reports success and finish() is called.
                            submitRegistration();
                        }
                        break;
                    }

                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here pairs with the disconnect in onStop.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    /**
     * A null Uri means getDataParts adds no "ktp" part.
     */
    public void setPhotoUri(Uri photo) {
        this.photoUri = photo;
    }

    /**
     * Posted as "bidang_other"; it keeps its empty default until this setter is called.
     */
    public void setBidangOther(String other) {
        this.bidangOther = other;
    }

    /**
     * Method untuk menyimpan data bagian personal ke variabel
     * @param index integer
     * @param value String
     */
    public void setProfileField(int index,String value) {
        // The index must be within 0 to 5, the size set by initFieldLists, or set() throws.
        this.profileFields.set(index,value);
    }

    /**
     * Method untuk menyimpan data bagian perusahaan / bisnis ke variabel
     * @param index integer
     * @param value String
     */
    public void setCompanyField(int index, String value) {
        // The index must be within 0 to 6 for the company list.
        this.companyFields.set(index,value);
    }

    /**
     * Method untuk menyimpan data bagian account / User ke variabel
     * @param index integer
     * @param value String
     */
    public void setAccountField(int index, String value) {
        // The index must be within 0 to 2: email, password and re-typed password.
        this.accountFields.set(index,value);
    }

    /**
     * untuk membaca bytes dari content Uri pada proyek android ini
     * @return byte[]
     * @throws IOException
     */
    public byte[] readPhotoBytes() throws IOException {
        // Requires photoUri to be set; getDataParts only calls this when it is not null.
        Bitmap bMap;
        // try-with-resources closes the stream after decoding, even when decoding fails.
        try (InputStream photoStream = getContentResolver().openInputStream(photoUri)) {
            bMap = BitmapFactory.decodeStream(photoStream);
        }
        // Both sides are halved with integer math; a 999 by 800 image becomes 499 by 400.
        Bitmap mScaledBitmap = Bitmap.createScaledBitmap(bMap,(bMap.getWidth()*50/100),(bMap.getHeight()*50/100),true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 30 here and the only size
        // gain comes from the halved dimensions.
        mScaledBitmap.compress(Bitmap.CompressFormat.PNG,30,bos);
        return bos.toByteArray();
    }


    /**
     * Method untuk hide keyboard
     * @param view View XML
     */
    protected void hideKeyboard(View view){
        // Needs a view attached to the window whose token is passed; HIDE_NOT_ALWAYS leaves a
        // keyboard open that the user forced open.
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


}
