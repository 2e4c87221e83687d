/*
 * Callbacks for billing events: client setup, purchase updates, consumption results, SKU detail
 * responses and purchase query results, each carrying the billing library's result types.
 */
package sk.talberel.messenger.interfaces;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface BillingUpdatesListener {

    void onBillingClientSetupFinished();

    void onPurchasesUpdated(List<Purchase> purchases);

    void onConsumeFinished(String token, int result);

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> desiredSubSkuDetailsList);

    void onQueryPurchasesFinished(List<Purchase> purchases);
}
