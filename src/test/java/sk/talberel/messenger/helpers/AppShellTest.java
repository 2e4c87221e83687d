/*
 * Robolectric tests of the app shell: the application class taken from the manifest, drawing a
 * RoundedImageView built from an empty attribute set, banner and interstitial ads for a free user
 * versus a subscriber, the interstitial counter, and reading an unset JSON array from
 * AppPreferences. Ad loads post work to the main looper, so each ad check idles the looper before
 * it asserts.
 */
package sk.talberel.messenger.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void applicationComesFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndroidApp);
    }

    @Test
    public void roundedImageViewFromALayoutDraws() {
        RoundedImageView view = new RoundedImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // The view has to be laid out before it can draw; the 10 by 10 bounds match the bitmap,
        // and the test passes as long as draw throws nothing.
        view.layout(0, 0, 10, 10);
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void adsShowForAFreeUserOnly() {
        AndroidApp app = (AndroidApp) AndroidApp.getContext();
        AdView banner = new AdView(app);
        AndroidApp.loadBannerAd(banner, false);
        app.loadInterstitialAd();
        // Idling runs the ad work posted to the main looper, so the visibility and the child count
        // are final when they are read.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        assertTrue(app.getInterstitialAd().isLoaded());

        AppPreferences.getInstance().setBoolean("subscription_active", true);
        // Dropping the ad loaded for the free user means the later isLoaded check sees only what
        // the subscriber load produced.
        app.nullInterstitialAd();
        AdView subscriberBanner = new AdView(app);
        AndroidApp.loadBannerAd(subscriberBanner, false);
        app.loadInterstitialAd();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, subscriberBanner.getVisibility());
        assertEquals(0, subscriberBanner.getChildCount());
        assertFalse(app.getInterstitialAd().isLoaded());
    }

    @Test
    public void interstitialFollowsItsCounter() {
        AppPreferences preferences = AppPreferences.getInstance();
        assertFalse(AndroidApp.canShowInterstitialAd(false));
        // Indexed by visit, 1 to 3; slot 0 stays unused.
        boolean[] shown = new boolean[4];
        for (int visit = 1; visit <= 3; visit++) {
            Helper.incrementInterstitialAdCounter("ad_count");
            shown[visit] = AndroidApp.canShowInterstitialAd(false);
        }
        // With the counter at 1 and at 2 no ad may show; at 3 one may.
        assertFalse(shown[1] || shown[2]);
        assertTrue(shown[3]);

        preferences.setBoolean("subscription_active", true);
        assertFalse(AndroidApp.canShowInterstitialAd(false));
        // Once subscribed, only a true argument still allows the ad at count 3, and one more
        // increment, to 4, turns it off again.
        assertTrue(AndroidApp.canShowInterstitialAd(true));
        Helper.incrementInterstitialAdCounter("ad_count");
        assertFalse(AndroidApp.canShowInterstitialAd(true));
    }

    @Test
    public void missingArrayReadsAsEmpty() throws JSONException {
        // An unset key yields an empty array rather than null, so length() can be read without a
        // null check.
        assertEquals(0, AppPreferences.getInstance().getJSONArray("stickers").length());
    }
}
