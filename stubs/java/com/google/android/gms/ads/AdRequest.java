// Stand-in for the Google Mobile Ads SDK (old API), written for this app: a request carries no
// options here.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
