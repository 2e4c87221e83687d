package sk.talberel.messenger.helpers;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.interfaces.BillingUpdatesListener;

/**
 * Talks to Google Play Billing for one screen: connects on creation (then
 * onBillingClientSetupFinished), and reports products, owned purchases, new purchases and
 * acknowledgements to the BillingUpdatesListener. A request made while disconnected reconnects
 * first.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;
        // The Billing library refuses to build a client unless pending purchases are enabled.
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Connects at once. The listener hears onBillingClientSetupFinished only when setup
        // succeeds.
        startServiceConnection(billingUpdatesListener::onBillingClientSetupFinished);
    }

    private void startServiceConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any other code the queued request is dropped, and the listener hears nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void executeServiceRequest(Runnable request) {
        // When not ready, the request is run only after a new connection succeeds.
        if (billingClient.isReady()) {
            request.run();
        } else {
            startServiceConnection(request);
        }
    }

    /**
     * Answers through onSkuDetailsResponse.
     */
    public void querySkuDetailsAsync(final String skuType, final List<String> skuList) {
        executeServiceRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
            billingClient.querySkuDetailsAsync(params, billingUpdatesListener::onSkuDetailsResponse);
        });
    }

    /**
     * Reports the owned subscriptions through onQueryPurchasesFinished (an empty list when the
     * query fails).
     */
    public void queryPurchases() {
        executeServiceRequest(() -> {
            // Only subscriptions are queried, so in-app products never appear in the list.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> purchases = new ArrayList<>();
            // A failed code and a null list both yield an empty list, so the listener always gets
            // a non-null list.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
                purchases.addAll(result.getPurchasesList());
            }
            billingUpdatesListener.onQueryPurchasesFinished(purchases);
        });
    }

    /**
     * Opens Play's purchase dialog; what is bought comes back through onPurchasesUpdated.
     */
    public void initiateBillingFlow(final SkuDetails skuDetails) {
        // The launch result is not checked. The outcome arrives only through onPurchasesUpdated.
        executeServiceRequest(() -> billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()));
    }

    /**
     * Acknowledges a new subscription; only a successful acknowledgement reaches onConsumeFinished.
     */
    public void acknowledgeSubscription(final String purchaseToken) {
        executeServiceRequest(() -> {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.acknowledgePurchase(params, billingResult -> {
                // A failed acknowledgement is not reported, so the result passed on is always OK.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                }
            });
        });
    }

    /**
     * Completed purchases are passed on. For a plan the user already owns, Play gives no
     * purchases: the owned ones are passed on, so a restore goes through the same acknowledgement.
     * A cancelled or failed dialog is dropped.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code with a null list passes nothing on.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            billingUpdatesListener.onPurchasesUpdated(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The owned subscriptions are read here. If that list is null, nothing is reported.
            List<Purchase> owned = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
            if (owned != null) {
                billingUpdatesListener.onPurchasesUpdated(owned);
            }
        }
    }
}
