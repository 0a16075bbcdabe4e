// Stand-in for Google Mobile Ads (not served by any registry here): an ad service is not rebuilt,
// this only lets the app's ad code run. Loads fill on the main thread unless AdStandIn.failLoads is set.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {}

    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
