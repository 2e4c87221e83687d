/*
 * Shows a dialog-sized offer to unlock street mode or dark mode, chosen by the "mode_type" intent
 * extra, in exchange for watching a rewarded video. Tapping unlock shows a loaded video, or starts
 * a load and lets onRewardedVideoAdLoaded show it when it arrives. When a fully watched video
 * closes, setSuccessMessage stores the matching unlocked flag in AppPreferences and turns the
 * screen into a confirmation whose button returns RESULT_OK. If the video was not fully watched,
 * the button is only re-enabled. Declining, or the interstitial ad opening, returns result 0 to
 * the caller.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

public class UnlockModeActivity extends AppCompatActivity implements RewardedVideoAdListener {
    /**
     * Values for the "mode_type" extra read in onCreate.
     */
    public static final int STREET_MODE = 0;
    public static final int DARK_MODE = 1;
    /**
     * Set when unlock was tapped before a video was ready, so the next loaded video is shown
     * without another tap.
     */
    public boolean watchRewardedVideoFailed = false;

    private AppCompatTextView descTextview;
    private AppCompatButton unlockBtn;
    private AppCompatButton notNowBtn;
    private boolean isStreetMode;
    private boolean rewardedVideoFullyWatched;
    /**
     * Set once a watched video closes; the unlock button then returns RESULT_OK instead of
     * offering another video.
     */
    private boolean unlockSuccessful;
    private AndroidApp app;
    private RewardedVideoAd rewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_unlock_mode);
        if (getWindow() != null) {
            // Full width with the height of its content gives the window a dialog-like size.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        descTextview = findViewById(R.id.desc);
        // A missing extra defaults to STREET_MODE; any value other than 0 selects dark mode, so
        // both 1 and 7 give dark mode.
        isStreetMode = getIntent().getIntExtra("mode_type", STREET_MODE) == STREET_MODE;
        if (isStreetMode) {
            ((AppCompatTextView) findViewById(R.id.title)).setText(R.string.street_mode_title);
            descTextview.setText(R.string.street_mode_desc);
            ((AppCompatImageView) findViewById(R.id.image)).setImageResource(R.drawable.street_mode);
        } else {
            ((AppCompatTextView) findViewById(R.id.title)).setText(R.string.dark_mode_title);
            descTextview.setText(R.string.dark_mode_desc);
            ((AppCompatImageView) findViewById(R.id.image)).setImageResource(R.drawable.dark_mode);
        }

        app = (AndroidApp) getApplication();
        // Opening the interstitial reports result 0 and finishes; setResult runs before finish so
        // the caller receives it.
        app.loadInterstitialAd(new AdListener() {
            @Override
            public void onAdOpened() {
                setResult(0);
                finish();
            }
        });

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideo();
        unlockBtn = findViewById(R.id.button_unlock);
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked first so that, once unlocked, the button closes the screen rather than
                // offering another video.
                if (unlockSuccessful) {
                    setResult(RESULT_OK);
                    finish();
                } else if (!ApiClient.isNetworkAvailable()) {
                    Toast.makeText(UnlockModeActivity.this, getText(R.string.no_internet_text), Toast.LENGTH_LONG).show();
                } else if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                } else {
                    // The button stays disabled until a load callback arrives; the flag makes a
                    // successful load show its video automatically, and a failed one re-enables
                    // the button.
                    loadRewardedVideo();
                    unlockBtn.setText(R.string.loading);
                    unlockBtn.setEnabled(false);
                    watchRewardedVideoFailed = true;
                }
            }
        });

        notNowBtn = findViewById(R.id.button_not_now);
        notNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no interstitial ready, the screen declines at once with result 0.
                if (app.getInterstitialAd().isLoaded()) {
                    app.getInterstitialAd().show();
                } else {
                    setResult(0);
                    finish();
                }
            }
        });
    }

    /**
     * Persists the unlock and switches the screen to a confirmation. The click listener is
     * replaced by one that only returns RESULT_OK, and the not-now button is made INVISIBLE, so it
     * still takes its space in the layout.
     */
    private void setSuccessMessage() {
        // In street mode this stores "street_mode_unlocked" as true and names the street mode
        // title in the message; any other mode stores "dark_mode_unlocked".
        if (isStreetMode) {
            AppPreferences.getInstance().setBoolean("street_mode_unlocked", true);
        } else {
            AppPreferences.getInstance().setBoolean("dark_mode_unlocked", true);
        }

        // has_been_unlocked is used as a format string whose argument is the unlocked mode's
        // title.
        descTextview.setText(String.format(getString(R.string.has_been_unlocked), getString(isStreetMode ? R.string.street_mode_title : R.string.dark_mode_title)));
        unlockBtn.setText(R.string.ok);
        unlockBtn.setEnabled(true);
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        notNowBtn.setVisibility(View.INVISIBLE);
    }

    private void loadRewardedVideo() {
        rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_id), AndroidApp.buildAdRequest());
    }

    @Override
    public void onBackPressed() {
        // app is cleared after showing the ad so that a later back press does not show it again;
        // super.onBackPressed still runs.
        if (app != null && app.getInterstitialAd().isLoaded()) {
            app.getInterstitialAd().show();
            app = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // The rewarded ad follows the activity lifecycle here, in onPause and in onDestroy.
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
        // A freshly loaded video starts unwatched, and any pending tap is honoured by showing it
        // now.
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
        // When the video was not fully watched, no new load starts here; a later tap reloads if no
        // video is ready.
        if (rewardedVideoFullyWatched) {
            unlockSuccessful = true;
            setSuccessMessage();
        } else {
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
        // Restores the button from its loading state so the user can tap again.
        unlockBtn.setText(R.string.unlock);
        unlockBtn.setEnabled(true);
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewardedVideoFullyWatched = true;
    }

    /* RewardedVideoAdListener */

}
