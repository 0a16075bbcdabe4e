// Stand-in for Google Mobile Ads (not served by any registry here): an ad service is not rebuilt,
// this only lets the app's ad code run. Loads fill on the main thread unless AdStandIn.failLoads is set.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String unit;
    private final NativeAd.OnNativeAdLoadedListener onLoaded;
    private final AdListener listener;

    private AdLoader(String unit, NativeAd.OnNativeAdLoadedListener onLoaded, AdListener listener) {
        this.unit = unit;
        this.onLoaded = onLoaded;
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        NativeAd ad = new NativeAd(listener);
        AdStandIn.load(unit, new AdLoadCallback<NativeAd>() {
            @Override
            public void onAdLoaded(NativeAd loaded) {
                onLoaded.onNativeAdLoaded(loaded);
                if (listener != null) listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (listener != null) listener.onAdFailedToLoad(error);
            }
        }, ad);
    }

    public static class Builder {
        private final String unit;
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener listener;

        public Builder(Context context, String unit) {
            this.unit = unit;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onLoaded) {
            this.onLoaded = onLoaded;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(unit, onLoaded, listener);
        }
    }
}
