/*
 * Drives SubscriptionActivity through Robolectric against PlayStoreStandIn. Each test first sets
 * what the store offers, how the next purchase dialog answers and what is already owned. It then
 * opens the activity with the first_app_start extra and runs the main looper so the billing
 * answers arrive. Outcomes are read from the views, the latest toast, the activity's result and
 * finishing state, and the subscription_active flag in AppPreferences. The store setup lives in
 * static calls, so it is cleared after every test.
 */
package sk.talberel.messenger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.activities.ScreenTestSupport.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

/**
 * The paywall on the Play Billing stand-in, which sells nothing unless a test offers it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @After
    public void tearDown() {
        // Runs after each test because the store setup is static, so what one test sets through
        // offer, willBuy and own would otherwise be seen by the next.
        PlayStoreStandIn.reset();
    }

    private static Purchase purchase(String sku) throws JSONException {
        // Builds a Purchase from the JSON the billing library parses, with a token derived from
        // the sku (premium_annual gives token-premium_annual), so each sku gets its own token; the
        // signature is a fixed string the tests never inspect.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}", "signature");
    }

    private static void offerPlans() throws JSONException {
        // Offers a monthly plan with a seven-day free trial (freeTrialPeriod P7D, an ISO-8601
        // period) and an annual plan without a trial; these prices are what the trial_days and
        // premium_annual_price labels show later.
        PlayStoreStandIn.offer(
                new SkuDetails("{\"productId\":\"premium_trial_month\",\"type\":\"subs\",\"price\":\"€3.99\",\"freeTrialPeriod\":\"P7D\"}"),
                new SkuDetails("{\"productId\":\"premium_annual\",\"type\":\"subs\",\"price\":\"€29.99\"}"));
    }

    /** Opens the paywall and lets its animations and billing answers run. */
    private static SubscriptionActivity open(boolean firstAppStart) {
        // first_app_start decides which plans the paywall shows; true hides the annual plan, as
        // buyingTheTrialActivatesTheSubscription checks.
        Intent intent = new Intent().putExtra("first_app_start", firstAppStart);
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        // idleFor moves the paused main looper's clock ahead two seconds, so delayed posts such as
        // animations and billing callbacks run; plain idle would only run work that is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void withNothingOfferedNothingIsBought() {
        SubscriptionActivity activity = open(false);

        // With nothing offered, the failed load surfaces only as this toast, while the bonus text
        // stays visible and the purchase button stays invisible.
        assertEquals("Failed to load subscriptions details.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bonus_3).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.premium_month).getVisibility());
        // restore stays gone because no purchase is owned.
        assertEquals(View.GONE, activity.findViewById(R.id.restore).getVisibility());
        assertFalse(AppPreferences.getInstance().getBoolean("subscription_active"));
    }

    @Test
    public void buyingTheTrialActivatesTheSubscription() throws Exception {
        offerPlans();
        // willBuy sets how the next purchase dialog answers; here it completes the trial purchase.
        PlayStoreStandIn.willBuy(purchase("premium_trial_month"));
        SubscriptionActivity activity = open(true);
        AndroidApp app = (AndroidApp) activity.getApplication();
        // Opening the paywall leaves an interstitial ad loaded on the app before anything is
        // bought.
        assertTrue(app.getInterstitialAd().isLoaded());

        // first start offers only the trial
        assertEquals(View.GONE, activity.findViewById(R.id.premium_annual).getVisibility());
        assertEquals(activity.getString(R.string.start_free_trial), text(activity, R.id.trial_text));
        // Combines the P7D trial length and the monthly price from offerPlans: "7 free, then
        // €3.99".
        assertEquals("7 free, then €3.99", text(activity, R.id.trial_days));

        activity.findViewById(R.id.premium_month).performClick();
        // The click only opens the purchase dialog; idle runs its answer and the purchase handling
        // that follows.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppPreferences.getInstance().getBoolean("subscription_active"));
        // A successful purchase closes the paywall with RESULT_OK, which its caller receives.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        app.loadInterstitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        // Once subscribed, a new load request no longer leaves an interstitial loaded.
        assertFalse(app.getInterstitialAd().isLoaded());
    }

    @Test
    public void laterStartsOfferTheAnnualPlan() throws Exception {
        offerPlans();
        SubscriptionActivity activity = open(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_annual).getVisibility());
        assertEquals("€29.99", text(activity, R.id.premium_annual_price));
        // Later starts change the trial button text to try_for_free instead of start_free_trial.
        assertEquals(activity.getString(R.string.try_for_free), text(activity, R.id.trial_text));

        // a cancelled purchase dialog changes nothing
        activity.findViewById(R.id.premium_annual).performClick();
        // With no willBuy set, the dialog answers as cancelled, so the flag stays off and the
        // screen stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.getInstance().getBoolean("subscription_active"));
        assertFalse(activity.isFinishing());

        // The second attempt on the same open screen succeeds once a purchase is set.
        PlayStoreStandIn.willBuy(purchase("premium_annual"));
        activity.findViewById(R.id.premium_annual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.getInstance().getBoolean("subscription_active"));
    }

    @Test
    public void anEarlierPurchaseOffersRestore() throws Exception {
        offerPlans();
        // own marks premium_annual as already bought before the activity starts, without setting
        // anything in AppPreferences.
        PlayStoreStandIn.own(purchase("premium_annual"));
        SubscriptionActivity activity = open(false);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.restore).getVisibility());
        // An owned plan only reveals restore; the local flag stays off until the user taps it.
        assertFalse(AppPreferences.getInstance().getBoolean("subscription_active"));

        // the purchase dialog answers "already owned"; the owned plan is acknowledged again
        activity.findViewById(R.id.restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.getInstance().getBoolean("subscription_active"));
        assertTrue(activity.isFinishing());
    }
}
