// Stand-in for the Google Mobile Ads SDK (old API), written for this app.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * A new rewarded video for the given context (normally the activity that shows it).
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideo(context);
    }
}
