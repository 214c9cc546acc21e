package com.valmemex.absenlite_hrd;

public class ApiUrls {
    /**
     * Ends with a slash; callers append endpoint paths directly. The system property
     * "absenlite.baseUrl" (also ending with a slash) points the app at another server.
     */
    public String getBaseUrl(){
        return System.getProperty("absenlite.baseUrl", "https://server.example/");
    }
}
