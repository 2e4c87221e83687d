// Stand-in for the Google Mobile Ads SDK (old API), written for this app: a rewarded video, got
// from MobileAds.getRewardedVideoAdInstance.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    /**
     * Reports onRewardedVideoAdLoaded on the main looper (onRewardedVideoAdFailedToLoad for an
     * empty ad unit id).
     */
    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    /**
     * Plays a loaded video in AdActivity; after that the ad is no longer loaded.
     */
    void show();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void resume(Context context);

    void pause(Context context);

    /**
     * Stops all callbacks; the ad cannot be used afterwards.
     */
    void destroy(Context context);
}
