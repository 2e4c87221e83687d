/*
 * Shows the subscription offers and drives a purchase through BillingManager, whose callbacks
 * arrive in billingUpdatesAdapter. Finished billing setup triggers queries for two subscription
 * SKUs and for existing purchases. The SKU details fill in price and trial texts, store the
 * SkuDetails that the offer buttons buy with, and start the month button animation. A purchase
 * update logs an analytics event and acknowledges the first purchase; onConsumeFinished then
 * stores "subscription_active", sets RESULT_OK and finishes. Leaving goes through the close
 * button, which shows a loaded interstitial whose opening finishes the activity.
 */
package sk.talberel.messenger.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.BillingManager;
import sk.talberel.messenger.helpers.BillingUpdatesAdapter;
import sk.talberel.messenger.helpers.CustomAnimation;
import sk.talberel.messenger.helpers.CustomBounceInterpolator;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Analytics event names for tapping an offer and for a purchase update; both events carry the
     * SKU under "type".
     */
    private static final String EVENT_CLICK = "subscription_click";
    private static final String EVENT_BUY = "subscription_buy";

    private BillingManager billingManager;
    private FirebaseAnalytics firebaseAnalytics;
    private LinearLayout premiumMonthBtn;
    private LinearLayout premiumAnnualBtn;
    /**
     * Taken from the "first_app_start" extra; when true it hides the annual offer and changes the
     * trial button text.
     */
    private boolean firstAppStart;
    /**
     * Set only in onSkuDetailsResponse when a SKU with that id comes back; read by the offer and
     * restore click handlers.
     */
    private SkuDetails annualSkuDetails;
    private SkuDetails monthSkuDetails;

    private BillingUpdatesAdapter billingUpdatesAdapter = new BillingUpdatesAdapter() {
        // Both subscription ids are queried in one request, and existing purchases are queried as
        // well so the restore button can be shown.
        @Override
        public void onBillingClientSetupFinished() {
            List<String> skuList = new ArrayList<>();
            skuList.add("premium_trial_month");
            skuList.add("premium_annual");
            billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList);
            billingManager.queryPurchases();
        }

        @Override
        public void onSkuDetailsResponse(BillingResult response, List<SkuDetails> skuDetails) {
            // A non-OK code, a null list or an empty list shows a toast and leaves the offers as
            // they are.
            if (response.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetails == null || skuDetails.isEmpty()) {
                Toast.makeText(SubscriptionActivity.this, "Failed to load subscriptions details.", Toast.LENGTH_SHORT).show();
                return;
            }

            for (SkuDetails details : skuDetails) {
                if (details.getSku().equals("premium_annual")) {
                    annualSkuDetails = details;
                    TextView annualPrice = findViewById(R.id.premium_annual_price);
                    annualPrice.setText(details.getPrice());
                    premiumAnnualBtn.setVisibility(firstAppStart ? View.GONE : View.VISIBLE);
                } else if (details.getSku().equals("premium_trial_month")) {
                    monthSkuDetails = details;
                    // The free trial period is an ISO-8601 duration; removing every "P" and "D"
                    // turns "P7D" into "7" for the trial text.
                    String period = details.getFreeTrialPeriod().replaceAll("[PD]", "");
                    TextView trialPeriod = findViewById(R.id.trial_days);
                    trialPeriod.setText(getString(R.string.free_trial_text, period, details.getPrice()));

                    TextView privacy = findViewById(R.id.privacy);
                    // Html.fromHtml turns the resource's markup into spans, and LinkMovementMethod
                    // makes its links clickable.
                    privacy.setText(Html.fromHtml(getString(R.string.membership_privacy, details.getPrice(), period)));
                    privacy.setMovementMethod(LinkMovementMethod.getInstance());
                    privacy.setLinkTextColor(getResources().getColor(R.color.md_deep_purple_400));
                    privacy.setLinkTextColor(Color.parseColor("#66FFFFFF"));

                    if (firstAppStart) {
                        TextView trialText = findViewById(R.id.trial_text);
                        trialText.setText(R.string.start_free_trial);
                    } else {
                        TextView trialText = findViewById(R.id.trial_text);
                        trialText.setText(R.string.try_for_free);
                    }

                    // The month button only appears through this animation, so it stays hidden
                    // until the month SKU details have arrived.
                    animatePremiumMonthButton();
                }
            }
        }

        @Override
        public void onQueryPurchasesFinished(List<Purchase> purchases) {
            super.onQueryPurchasesFinished(purchases);
            // handleRestoreButton reads billingUpdatesAdapter.purchasedSku after the superclass
            // has handled the purchases.
            handleRestoreButton();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The progress overlay appears on any update, even an empty one; only the first
            // purchase is logged and acknowledged.
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            if (!purchases.isEmpty()) {
                Purchase purchase = purchases.get(0);
                Bundle bundle = new Bundle();
                bundle.putString("type", purchase.getSku());
                getFirebaseAnalytics().logEvent(EVENT_BUY, bundle);
                billingManager.acknowledgeSubscription(purchase.getPurchaseToken());
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // The token and result are not checked; any call marks the subscription active, sets
            // RESULT_OK and closes the screen.
            AppPreferences.getInstance().setBoolean("subscription_active", true);
            AndroidApp app = ((AndroidApp) getApplication());
            app.nullInterstitialAd();
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_subscription);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // setStatusBarColor exists from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed
        // for the colour to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#c601ff"));
        }

        final AndroidApp app = (AndroidApp) getApplication();
        app.loadInterstitialAd(new AdListener() {
            @Override
            public void onAdOpened() {
                // Finishing when the ad opens means the close button's ad also closes this screen.
                finish();
            }
        });

        premiumMonthBtn = findViewById(R.id.premium_month);
        premiumMonthBtn.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("type", monthSkuDetails.getSku());
            getFirebaseAnalytics().logEvent(EVENT_CLICK, bundle);
            billingManager.initiateBillingFlow(monthSkuDetails);
        });

        premiumAnnualBtn = findViewById(R.id.premium_annual);
        premiumAnnualBtn.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("type", annualSkuDetails.getSku());
            getFirebaseAnalytics().logEvent(EVENT_CLICK, bundle);
            billingManager.initiateBillingFlow(annualSkuDetails);
        });

        findViewById(R.id.close).setOnClickListener(view -> {
            if (app.getInterstitialAd().isLoaded()) {
                app.getInterstitialAd().show();
            } else {
                finish();
            }
        });

        // Read before BillingManager is created, because the SKU details callback uses it to hide
        // the annual offer.
        firstAppStart = getIntent().getBooleanExtra("first_app_start", false);

        // Slide the bonus rows in one after another, alternating sides
        for (int i = 0; i < 4; i++) {
            // Rows bonus_0 to bonus_3 are found by resource name; even rows come from the left and
            // odd rows from the right, at 0, 200, 400 and 600 ms.
            int animation = i % 2 == 0 ? R.anim.translate_from_left_anim : R.anim.translate_from_right_anim;
            String viewId = "bonus_" + i;
            int id = getResources().getIdentifier(viewId, "id", getPackageName());
            Animation inAnimation = AnimationUtils.loadAnimation(SubscriptionActivity.this, animation);
            new Handler().postDelayed(() -> {
                LinearLayout view = findViewById(id);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(inAnimation);
            }, i * 200);
        }

        // Created last, so the views, listeners and firstAppStart are ready before its setup
        // callback starts the queries.
        billingManager = new BillingManager(this, billingUpdatesAdapter);
    }

    /**
     * The restore button appears only when purchasedSku is non-empty. Tapping it restarts billing
     * with the month details for "premium_trial_month" and with the annual details for any other
     * SKU.
     */
    private void handleRestoreButton() {
        if (!TextUtils.isEmpty(billingUpdatesAdapter.purchasedSku)) {
            Button restoreBtn = findViewById(R.id.restore);
            restoreBtn.setVisibility(View.VISIBLE);
            restoreBtn.setOnClickListener(view -> {
                if (billingUpdatesAdapter.purchasedSku.equals("premium_trial_month")) {
                    billingManager.initiateBillingFlow(monthSkuDetails);
                } else {
                    billingManager.initiateBillingFlow(annualSkuDetails);
                }
            });
        }
    }

    /**
     * Left empty so the system back key does nothing; the screen closes only through the close
     * button, the interstitial or a finished purchase.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * After 1000 ms the annual button, image and privacy text fade in, the privacy text 500 ms
     * later than the others. At 1500 ms the month button appears and bounces, and when the bounce
     * ends the scale animation plays on it.
     */
    private void animatePremiumMonthButton() {
        Animation scaleAnim = CustomAnimation.scaleAnimation();
        Animation bounceAnim = AnimationUtils.loadAnimation(this, R.anim.bounce_anim);
        bounceAnim.setInterpolator(new CustomBounceInterpolator(0.12, 25));
        bounceAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                premiumMonthBtn.startAnimation(scaleAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        new Handler().postDelayed(() -> {
            findViewById(R.id.premium_annual).animate().alpha(1.0f);
            findViewById(R.id.image).animate().alpha(1.0f);
            findViewById(R.id.privacy).animate().alpha(1.0f).setStartDelay(500);
            new Handler().postDelayed(() -> {
                premiumMonthBtn.setVisibility(View.VISIBLE);
                premiumMonthBtn.startAnimation(bounceAnim);
            }, 500);
        }, 1000);
    }

    /**
     * Fetches the analytics instance on first use and caches it for later events.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }
}
