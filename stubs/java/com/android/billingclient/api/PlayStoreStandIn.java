// Stand-in for Google Play Billing (not the real library), written for this app: the store's side
// for the BillingClient stand-in. It starts empty (unpaid); only a test's own call offers products
// or gives the user a purchase. reset() empties it again.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlayStoreStandIn {
    private static final List<SkuDetails> OFFERED = new ArrayList<>();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static final List<Purchase> TO_BUY = new ArrayList<>();

    private PlayStoreStandIn() {
    }

    /**
     * Test hook: the products the store offers.
     */
    public static synchronized void offer(SkuDetails... details) {
        OFFERED.addAll(Arrays.asList(details));
    }

    /**
     * Test hook: a purchase the user made earlier; queryPurchases finds it.
     */
    public static synchronized void own(Purchase purchase) {
        OWNED.add(purchase);
    }

    /**
     * Test hook: the user completes the purchase dialog for this purchase's sku, and the dialog
     * returns this purchase (once).
     */
    public static synchronized void willBuy(Purchase purchase) {
        TO_BUY.add(purchase);
    }

    /**
     * Test hook: back to no products and no purchases.
     */
    public static synchronized void reset() {
        OFFERED.clear();
        OWNED.clear();
        TO_BUY.clear();
    }

    static synchronized List<SkuDetails> offered() {
        return new ArrayList<>(OFFERED);
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(OWNED);
    }

    static synchronized boolean owns(String sku) {
        for (Purchase purchase : OWNED) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    static synchronized Purchase buy(String sku) {
        for (Purchase purchase : TO_BUY) {
            if (purchase.getSku().equals(sku)) {
                TO_BUY.remove(purchase);
                OWNED.add(purchase);
                return purchase;
            }
        }
        return null;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return true;
            }
        }
        return false;
    }
}
