// Stand-in for the Google Mobile Ads SDK (old API), written for this app: a type only, as the app
// only keeps a list of native ads and never loads one.
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
}
