// Stand-in for Google Mobile Ads (not served by any registry here): an ad service is not rebuilt,
// this only lets the app's ad code run. Loads fill on the main thread unless AdStandIn.failLoads is set.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** The stand-in's own switches and record: not part of the ads API. */
public final class AdStandIn {
    /** Set by a test to make every following load fail with "No fill". */
    public static volatile boolean failLoads = false;
    /** Set by a test to make every following show fail. */
    public static volatile boolean failShows = false;
    /** Every ad unit asked for, in order. */
    public static final List<String> requests = new ArrayList<>();

    private AdStandIn() {}

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Answers a load on the main thread: the ad, or a "No fill" error. */
    public static <T> void load(String unit, AdLoadCallback<T> callback, T ad) {
        synchronized (requests) {
            requests.add(unit);
        }
        post(() -> {
            if (failLoads) callback.onAdFailedToLoad(new LoadAdError("No fill", null));
            else callback.onAdLoaded(ad);
        });
    }

    /** A full-screen show: showed, paid value, then dismissed; or only a failure to show. */
    static void show(FullScreenContentCallback callback, OnPaidEventListener paid) {
        post(() -> {
            if (failShows) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError("Show failed"));
                return;
            }
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (paid != null) paid.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, 1000L));
            post(() -> {
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
        });
    }
}
