package com.valmemex.absenlite_hrd;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ApiUrls {
    private static RequestQueue requestQueue;

    /**
     * Ends with a slash; callers append endpoint paths directly. The system property
     * "absenlite.baseUrl" (also ending with a slash) points the app at another server.
     */
    public String getBaseUrl(){
        return System.getProperty("absenlite.baseUrl", "https://server.example/");
    }

    /** The app's one request queue, as each new queue starts worker threads that never stop. */
    public static synchronized RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
