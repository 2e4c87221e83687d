package sk.talberel.messenger.helpers;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import sk.talberel.messenger.interfaces.BillingUpdatesListener;

/**
 * BillingUpdatesListener with empty defaults, so a screen overrides only the callbacks it needs.
 * Remembers the sku of the subscription the user already owns.
 */
public abstract class BillingUpdatesAdapter implements BillingUpdatesListener {
    /**
     * The sku of the first owned purchase found by the last purchase query, or null.
     */
    public String purchasedSku;

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
    }

    @Override
    public void onConsumeFinished(String token, int result) {
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> desiredSubSkuDetailsList) {
    }

    @Override
    public void onQueryPurchasesFinished(List<Purchase> purchases) {
        // An empty list resets this to null. With several owned purchases, only the first sku is
        // kept. A subclass that overrides this method must call super to keep purchasedSku
        // current.
        purchasedSku = purchases.isEmpty() ? null : purchases.get(0).getSku();
    }
}
