// Stand-in for the Google Mobile Ads SDK (old API), written for this app: interstitial callbacks,
// all on the main looper; override the ones needed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
