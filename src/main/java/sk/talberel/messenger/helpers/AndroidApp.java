package sk.talberel.messenger.helpers;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.services.LocalPushReceiver;

/**
 * The Application: gives static access to the app's context and keeps the one interstitial ad.
 * A subscriber gets no ads.
 */
public class AndroidApp extends Application {
    /**
     * An interstitial may show on every this many counted visits (see incrementInterstitialAdCounter).
     */
    public static final int INTERSTITIAL_AD_FREQUENCY = 3;

    private static AndroidApp instance;

    private InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because AppPreferences reaches its storage through getContext(), and the
        // response handler below depends on it.
        instance = this;

        // The server's settings: the messenger apps, the local notifications and the sticker count.
        ApiClient.post("get-settings", new JSONObject(), new ApiResponseHandler() {
            @Override
            public void requestSuccess(String endpoint, String message, JSONObject response) {
                AppPreferences preferences = AppPreferences.getInstance();
                // Defaults apply when the server omits a key: empty JSON arrays as text, and 8
                // stickers.
                preferences.setString("app_list", response.optString("app_list", "[]"));
                preferences.setString("local_notifications", response.optString("local_notifications", "[]"));
                preferences.setInt("stickers_count", response.optInt("stickers_count", 8));
                // Scheduled only after the new settings are stored, so the receiver reads the
                // fresh list. A failed request leaves the old settings and schedule as they were.
                LocalPushReceiver.setLocalNotifications(AndroidApp.this);
            }
        });
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }

    private static boolean isSubscriber() {
        return AppPreferences.getInstance().getBoolean("subscription_active");
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Loads the banner, or hides it for a subscriber unless showToSubscriber is set.
     */
    public static void loadBannerAd(AdView adView, boolean showToSubscriber) {
        if (adView == null) return;
        if (isSubscriber() && !showToSubscriber) {
            adView.setVisibility(View.GONE);
            return;
        }
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(buildAdRequest());
    }

    /**
     * True on every INTERSTITIAL_AD_FREQUENCY-th value of the "ad_count" counter, never for a
     * subscriber unless showToSubscriber is set.
     */
    public static boolean canShowInterstitialAd(boolean showToSubscriber) {
        if (isSubscriber() && !showToSubscriber) return false;
        int count = AppPreferences.getInstance().getInt("ad_count", 0);
        // Zero never shows. With a frequency of 3, counts 3, 6 and 9 show, while 1, 2, 4 and 5 do
        // not.
        return count > 0 && count % INTERSTITIAL_AD_FREQUENCY == 0;
    }

    public InterstitialAd getInterstitialAd() {
        // Created once and then reused. After nullInterstitialAd the next call builds a new ad
        // with no listener.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id));
        }
        return interstitialAd;
    }

    public void loadInterstitialAd() {
        // Unlike the banner, there is no subscriber override here: a subscriber never loads an
        // interstitial.
        if (isSubscriber()) return;
        InterstitialAd ad = getInterstitialAd();
        // An ad that is already loaded is kept for the next show rather than replaced.
        if (!ad.isLoaded()) {
            ad.loadAd(buildAdRequest());
        }
    }

    public void loadInterstitialAd(AdListener adListener) {
        // The listener is attached even for a subscriber, before the load is skipped.
        getInterstitialAd().setAdListener(adListener);
        loadInterstitialAd();
    }

    /**
     * Drops the interstitial, e.g. once a subscription starts.
     */
    public void nullInterstitialAd() {
        interstitialAd = null;
    }
}
