// Stand-in for the Google Mobile Ads SDK (old API), written for this app: what a watched rewarded
// video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
