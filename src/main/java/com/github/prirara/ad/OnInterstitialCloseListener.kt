/*
 * Callbacks for an interstitial ad; onAdLoad hands the loaded InterstitialAd to the implementer.
 */
package com.github.prirara.ad

import com.google.android.gms.ads.interstitial.InterstitialAd

interface OnInterstitialCloseListener{
    fun onClosedClick()
    fun onShowBack()
    fun onAdLoad(ad:InterstitialAd)

}
