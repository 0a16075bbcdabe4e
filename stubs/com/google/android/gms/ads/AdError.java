// Stand-in for Google Mobile Ads (not served by any registry here): an ad service is not rebuilt,
// this only lets the app's ad code run. Loads fill on the main thread unless AdStandIn.failLoads is set.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
