/*
 * Wraps the two Volley calls that single-purpose screens make, each behind a modal ProgressDialog:
 * load issues a GET and passes the parsed object on, and send POSTs a form and reads the reply's
 * error field. Both build the URL from ApiUrls' base plus absensi_lite/rest_lite/ and add the
 * request to ApiUrls' shared queue. Neither keeps state between calls; every toast, dialog and
 * finish acts on the screen passed in.
 */
package com.valmemex.absenlite_hrd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the form of a screen that saves one thing (passwords, profile edits, bug report), as
 * feedback does: on "error":"no" it runs onSuccess (if any), says "Sukses" and closes the screen; otherwise
 * it shows error_detail. load fetches what such a screen shows.
 */
class FormPost {

    /** Gets rest_lite/pathAndQuery behind a "Loading" dialog and hands the object to onLoaded. */
    static void load(final Activity screen, String pathAndQuery, final Response.Listener<JSONObject> onLoaded) {
        final ProgressDialog progress = ProgressDialog.show(screen, "", "Loading", true);
        // pathAndQuery is appended as given, so any query values must already be URL-encoded by
        // the caller.
        String url = new ApiUrls().getBaseUrl() + "absensi_lite/rest_lite/" + pathAndQuery;
        ApiUrls.requestQueue(screen).add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog belongs to the screen; once the screen is finishing,
                        // dismissing is skipped.
                        if (!screen.isFinishing()) {
                            progress.dismiss();
                        }
                        onLoaded.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure onLoaded is never called, so the screen keeps its views as
                        // inflated.
                        Toast.makeText(screen, "Gagal terhubung ke server!", Toast.LENGTH_SHORT).show();
                        if (!screen.isFinishing()) {
                            progress.dismiss();
                        }
                    }
                }));
    }

    /**
     * params becomes the form body through getParams, and onSuccess may be null. The screen is
     * closed only on success; on a server error or an unreadable reply it stays open so the user
     * can try again.
     */
    static void send(final Activity screen, String endPoint, final Map<String, String> params, final Runnable onSuccess) {
        final ProgressDialog progress = ProgressDialog.show(screen, "", "Connecting", true);
        String url = new ApiUrls().getBaseUrl() + "absensi_lite/rest_lite/" + endPoint;

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // A reply without an "error" key throws here and is reported as invalid, the
                    // same as a reply that is not JSON.
                    if (obj.getString("error").equals("no")) {
                        if (onSuccess != null) {
                            // Runs before finish(), so the callback can still read the screen's
                            // views.
                            onSuccess.run();
                        }
                        Toast.makeText(screen, "Sukses", Toast.LENGTH_SHORT).show();
                        progress.dismiss();
                        screen.finish();
                    } else {
                        Toast.makeText(screen, obj.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(screen, "Respon server tidak valid", Toast.LENGTH_SHORT).show();
                }
                // After finish(), isFinishing() is true, so this dismisses only on the
                // error_detail and invalid-reply paths; the success path has already dismissed.
                if (!screen.isFinishing()) {
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The concatenation turns a null error message into the text "null".
                Toast.makeText(screen, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                if (!screen.isFinishing()) {
                    progress.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        ApiUrls.requestQueue(screen).add(sr);
    }
}
