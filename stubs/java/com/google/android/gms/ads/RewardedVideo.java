// Stand-in for the Google Mobile Ads SDK (old API), written for this app: the rewarded video that
// MobileAds hands out. Loads at once (no network), plays in AdActivity.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

class RewardedVideo implements RewardedVideoAd, AdActivity.Playback {
    /**
     * Failure code for a request the network rejects (here: no ad unit id).
     */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    RewardedVideo(Context context) {
        this.context = context;
    }

    @Override
    public void loadAd(final String adUnitId, AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (adUnitId == null || adUnitId.isEmpty()) {
                    if (listener != null) {
                        listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                // Every load with an id succeeds; no-fill or network failures never happen here.
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void show() {
        if (!loaded || destroyed) {
            return;
        }
        loaded = false;
        AdActivity.show(context, this);
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing to do: the video only plays while AdActivity is in front.
     */
    @Override
    public void resume(Context context) {
    }

    /**
     * Nothing to do: AdActivity pauses its own playback.
     */
    @Override
    public void pause(Context context) {
    }

    @Override
    public void destroy(Context context) {
        destroyed = true;
        loaded = false;
        listener = null;
    }

    @Override
    public void onOpened() {
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
        }
    }

    @Override
    public void onPlayedThrough() {
        if (listener != null) {
            listener.onRewardedVideoCompleted();
            // Always one "reward"; the SDK reports the type and amount set for the ad unit.
            listener.onRewarded(new RewardItem() {
                @Override
                public String getType() {
                    return "reward";
                }

                @Override
                public int getAmount() {
                    return 1;
                }
            });
        }
    }

    @Override
    public void onClosed() {
        if (listener != null) {
            listener.onRewardedVideoAdClosed();
        }
    }
}
