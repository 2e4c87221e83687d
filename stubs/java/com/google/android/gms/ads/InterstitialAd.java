// Stand-in for the Google Mobile Ads SDK (old API), written for this app: a full-screen ad that
// loads at once (no network) and plays in AdActivity.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    private final AdActivity.Playback playback = new AdActivity.Playback() {
        @Override
        public void onOpened() {
            if (listener != null) {
                listener.onAdOpened();
            }
        }

        @Override
        public void onPlayedThrough() {
        }

        @Override
        public void onClosed() {
            if (listener != null) {
                listener.onAdClosed();
            }
        }
    };

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        // A second call replaces the id; the SDK throws when it is set twice.
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports onAdLoaded on the main looper. The ad unit id must be set first.
     */
    public void loadAd(AdRequest request) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Plays a loaded ad in AdActivity; after that the ad is no longer loaded.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdActivity.show(context, playback);
    }
}
