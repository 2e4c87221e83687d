/*
 * Shows a full-screen offer to unlock features by watching a rewarded video, and opens
 * VerificationActivity for a result once a video has been watched to the end. The button click,
 * the ad callbacks and the close callback share two flags. rewardedVideoFullyWatched is set by
 * reward or completion events and cleared on each load. watchRewardedVideoFailed makes a pending
 * load show its video as soon as it arrives. A result other than OK from verification reloads the
 * video and re-enables the button, while closing or going back shows the application's
 * interstitial ad when one is ready.
 */
package sk.talberel.messenger.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.CustomAnimation;

public class UnlockFeaturesActivity extends AppCompatActivity implements RewardedVideoAdListener {
    /**
     * Set when the user tapped unlock before a video was ready, so onRewardedVideoAdLoaded shows
     * the next loaded video without another tap.
     */
    public boolean watchRewardedVideoFailed = false;

    private static final int VERIFICATION_REQUEST_CODE = 1;
    private AppCompatButton unlockBtn;
    /**
     * True only after onRewarded or onRewardedVideoCompleted; each fresh load and leaving the app
     * reset it, and onRewardedVideoAdClosed uses it to choose between verification and another
     * attempt.
     */
    private boolean rewardedVideoFullyWatched;
    private AndroidApp app;
    private RewardedVideoAd rewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_unlock_features);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Setting the status bar colour needs API 21 or later, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#c601ff"));
        }

        app = (AndroidApp) getApplication();
        // The interstitial belongs to the application object; opening it finishes this activity,
        // so the close button and back both leave once the ad appears.
        app.loadInterstitialAd(new AdListener() {
            @Override
            public void onAdOpened() {
                UnlockFeaturesActivity.this.finish();
            }
        });

        // The listener is attached before the first load so that the load's callbacks reach this
        // activity.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideo();

        unlockBtn = findViewById(R.id.button_unlock);
        unlockBtn.setOnClickListener(v -> {
            if (!ApiClient.isNetworkAvailable()) {
                Toast.makeText(UnlockFeaturesActivity.this, getText(R.string.no_internet_text), Toast.LENGTH_LONG).show();
            } else if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            } else {
                unlockBtn.setText(R.string.loading);
                unlockBtn.setEnabled(false);
                // A new load is started here, as the one from onCreate or onActivityResult may
                // have failed; onRewardedVideoAdFailedToLoad re-enables the button if this one
                // fails too.
                watchRewardedVideoFailed = true;
                loadRewardedVideo();
            }
        });

        // The pulse animation on the unlock button starts half a second (500 ms) after creation.
        new Handler().postDelayed(() -> {
            unlockBtn.startAnimation(CustomAnimation.scaleAnimation());
        }, 500);

        findViewById(R.id.close).setOnClickListener(v -> {
            // With no interstitial ready, the screen closes directly.
            if (app.getInterstitialAd().isLoaded()) {
                app.getInterstitialAd().show();
            } else {
                finish();
            }
        });
    }

    private void loadRewardedVideo() {
        rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_id), AndroidApp.buildAdRequest());
    }

    @Override
    public void onBackPressed() {
        // app is cleared after showing the ad so that a second back press cannot show it again;
        // super.onBackPressed runs in both cases.
        if (app != null && app.getInterstitialAd().isLoaded()) {
            app.getInterstitialAd().show();
            app = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // The rewarded ad follows the activity lifecycle here, in onPause and in onDestroy, so it
        // can pause, resume and release itself with the screen.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == VERIFICATION_REQUEST_CODE) {
            // Only a result other than RESULT_OK re-arms the screen; an OK result leaves the
            // button as it was. Any exception from the reload or the button updates is ignored.
            if (resultCode != Activity.RESULT_OK) {
                try {
                    loadRewardedVideo();
                    unlockBtn.setText(R.string.unlock);
                    unlockBtn.setEnabled(true);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /* RewardedVideoAdListener */

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Either the reward or the completion event marks the video as watched.
        rewardedVideoFullyWatched = true;
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // A freshly loaded video has not been watched yet.
        rewardedVideoFullyWatched = false;
        if (watchRewardedVideoFailed) {
            watchRewardedVideoFailed = false;
            rewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A fully watched video leads to verification; otherwise a new video is loaded and the
        // button restored for another attempt.
        if (rewardedVideoFullyWatched) {
            startActivityForResult(new Intent(this, VerificationActivity.class), VERIFICATION_REQUEST_CODE);
        } else {
            loadRewardedVideo();
            unlockBtn.setText(R.string.unlock);
            unlockBtn.setEnabled(true);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Leaving the app from the ad clears the watched state gathered so far.
        rewardedVideoFullyWatched = false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // This undoes the loading state set by the click handler. watchRewardedVideoFailed is left
        // as it is, so if it was set, the next load that succeeds still shows its video.
        unlockBtn.setText(R.string.unlock);
        unlockBtn.setEnabled(true);
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewardedVideoFullyWatched = true;
    }

    /* RewardedVideoAdListener */

}
