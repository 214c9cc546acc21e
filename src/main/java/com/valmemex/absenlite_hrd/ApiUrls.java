package com.valmemex.absenlite_hrd;

public class ApiUrls {
    /**
     * Ends with a slash; callers append endpoint paths directly.
     */
    public String getBaseUrl(){
        return "https://server.example/";
    }
}
