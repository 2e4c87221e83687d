/*
 * Hosts the phone-number verification flow as a sequence of fragments in one container, switched
 * by name through changeFragment, which fragments reach through OnFragmentInteractionListener. The
 * activity holds the state those fragments share: the region, verification id, phone credential,
 * analytics and a rewarded video ad. When a fully watched rewarded video closes, the flow moves to
 * the fragment named by the static nextFragment. finishPhoneVerification stores the number, marks
 * the device paired and opens the chat list. Back is blocked on the code-entry and completion
 * fragments, and the interstitial ad may be shown when leaving from phone entry.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.PhoneAuthCredential;

import java.util.Locale;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.fragments.EnterCodeFragment;
import sk.talberel.messenger.fragments.EnterPhoneNumberFragment;
import sk.talberel.messenger.fragments.VerificationCompleteFragment;
import sk.talberel.messenger.fragments.VerifyPhoneNumberFragment;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;
import sk.talberel.messenger.models.Region;

public class VerificationActivity extends AppCompatActivity implements OnFragmentInteractionListener, RewardedVideoAdListener {
    /**
     * Static, so other classes can choose the fragment shown at creation and after a watched
     * video; it starts as phone entry.
     */
    public static String nextFragment = "fragment_enter_phone_number";
    public boolean watchRewardedVideoFailed = false;
    /**
     * True from onStart until onDestroy.
     */
    public static boolean isActive = false;
    private FirebaseAnalytics firebaseAnalytics;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set by reward or completion events, cleared on each load or when the ad leaves the app.
     */
    private boolean rewardedVideoFullyWatched;
    private String verificationId;
    private PhoneAuthCredential phoneAuthCredential;
    private Region region;
    private AndroidApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // Setup runs only on first creation. After recreation from saved state, the fragment
        // manager restores the shown fragment and these fields stay unset, so getFirebaseAnalytics
        // returns null and onBackPressed skips the interstitial.
        if (savedInstanceState == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            getRewardedVideoAd();
            loadRewardedVideoAd();
            changeFragment(nextFragment);
            AndroidApp.loadBannerAd(findViewById(R.id.adView), false);

            app = (AndroidApp) getApplication();
            // Opening the interstitial calls onBackPressed again; by then app has been cleared, so
            // that call falls through to normal back handling.
            app.loadInterstitialAd(new AdListener() {
                @Override
                public void onAdOpened() {
                    onBackPressed();
                }
            });
        }
    }

    public void loadRewardedVideoAd() {
        // No rewarded video is requested while the "subscription_active" preference is true.
        if (!AppPreferences.getInstance().getBoolean("subscription_active")) {
            rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_id), AndroidApp.buildAdRequest());
        }
    }

    /**
     * Creates the ad once per activity instance but re-attaches this activity as its listener on
     * every call.
     */
    public RewardedVideoAd getRewardedVideoAd() {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        }
        rewardedVideoAd.setRewardedVideoAdListener(this);
        return rewardedVideoAd;
    }

    public Region getRegion() {
        // Built lazily from the default locale's country code when no region was set.
        if (region == null) {
            region = new Region(Locale.getDefault().getCountry());
        }
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public PhoneAuthCredential getPhoneAuthCredential() {
        return phoneAuthCredential;
    }

    public void setPhoneAuthCredential(PhoneAuthCredential phoneAuthCredential) {
        this.phoneAuthCredential = phoneAuthCredential;
    }

    public String getVerificationId() {
        return verificationId;
    }

    public void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    @Override
    public void changeFragment(String fragmentName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only phone-number verification is added to the back stack, so back returns from it to
        // the previous fragment; the other three replace the content with no back entry. An
        // unknown name matches no case and leaves the container unchanged. commitAllowingStateLoss
        // lets a switch go through even after state has been saved, for example when triggered
        // from an ad callback.
        switch (fragmentName) {
            case "fragment_enter_phone_number":
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                        .replace(R.id.fragment_container, EnterPhoneNumberFragment.newInstance())
                        .commitAllowingStateLoss();
                break;
            case "fragment_verify_phone_number":
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_out_left, R.animator.slide_in_right)
                        .replace(R.id.fragment_container, VerifyPhoneNumberFragment.newInstance())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                break;
            case "fragment_enter_code":
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                        .replace(R.id.fragment_container, EnterCodeFragment.newInstance())
                        .commitAllowingStateLoss();
                break;
            case "fragment_verification_complete":
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                        .replace(R.id.fragment_container, VerificationCompleteFragment.newInstance())
                        .commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Reads the region field directly, so setRegion or getRegion must have run first. NEW_TASK
     * with CLEAR_TOP removes activities above an existing chat list, and finish removes this
     * screen.
     */
    public void finishPhoneVerification() {
        AppPreferences.getInstance().setString("my_phone_number", region.getPhoneNumber());
        AppPreferences.getInstance().setBoolean("device_paired", true);
        ApiClient.savePhoneNumber(region);

        Intent intent = new Intent(this, ChatListActivity.class);
        intent.putExtra("display_interstitial_ad", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item acts like back; true is returned for every item, marking all of
        // them as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
    }

    @Override
    public void onBackPressed() {
        // On phone entry with an interstitial ready, the ad is shown and app is cleared. The ad's
        // onAdOpened then calls back in, skips this branch and reaches super.onBackPressed.
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof EnterPhoneNumberFragment) {
            if (app != null && app.getInterstitialAd().isLoaded()) {
                app.getInterstitialAd().show();
                app = null;
                return;
            }
        }

        // Back is swallowed on code entry and on completion, so the user cannot step out of the
        // flow from those screens.
        if (!(currentFragment instanceof EnterCodeFragment
                || currentFragment instanceof VerificationCompleteFragment)) {
            super.onBackPressed();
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
        // A freshly loaded video starts unwatched; a pending request shows it at once.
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
        // The flow advances only after a full watch; a new load starts in both cases so that
        // another video is ready.
        if (rewardedVideoFullyWatched) {
            changeFragment(nextFragment);
        }
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Leaving the app from the ad clears the watched state gathered so far.
        rewardedVideoFullyWatched = false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // A failed load is retried right away, still subject to the subscription check.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewardedVideoFullyWatched = true;
    }

    /* RewardedVideoAdListener */

}
