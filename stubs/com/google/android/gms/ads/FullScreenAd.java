// Stand-in for Google Mobile Ads (not served by any registry here): an ad service is not rebuilt,
// this only lets the app's ad code run. Loads fill on the main thread unless AdStandIn.failLoads is set.
package com.google.android.gms.ads;

import android.app.Activity;

/** What the stand-in's interstitial and app-open ads share. */
public abstract class FullScreenAd {
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void show(Activity activity) {
        AdStandIn.show(fullScreenContentCallback, onPaidEventListener);
    }
}
