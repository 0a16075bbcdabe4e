/*
 * Loads native ads through the Mobile Ads AdLoader, keeps at most one cached per position and
 * places it in a container on request. cacheNativeAd checks the block state, drops an ad that is
 * forcibly refreshed or expired, and starts loadNativeAd. On failure, loadNativeAd retries through
 * three fallback units or, with one unit, for about five seconds. All state lives in plain vars,
 * changed by the load callbacks and, after each retry delay, on the main thread. displayNativeAd
 * consumes the cached ad, so each ad is shown once.
 */
package com.github.prirara.ad.manager

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.AppEventType
import com.github.prirara.ad.adApp
import com.github.prirara.ad.adReqLog
import com.github.prirara.ad.addClickedCount
import com.github.prirara.ad.addShowCount
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.multipleValue
import com.github.prirara.util.checkResponseId
import com.github.prirara.util.log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.magic.vpn.plus.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the home, result and server native ad managers share, in the pattern of the interstitial
 * managers: block check, one load chain at a time, unit fallback with multipleValue, retries,
 * 50-minute expiry, and show/click/paid counts and logs.
 */
abstract class NativeAdManager(
    private val position: AdsPositionEvent,
    private val units: Array<String>,
    private val unitId: () -> String
) {
    /**
     * Set by the load callback; cleared on show, forced refresh, expiry, final failure and
     * destroyAds.
     */
    var nativeAd: NativeAd? = null
    /**
     * True from the start of a load chain through every retry, until the chain succeeds or gives
     * up.
     */
    var isAdLoading = false
    /**
     * Cleared only by a forced refresh of an ad that was not loaded while connected, or by
     * destroyAds.
     */
    var isShowing = false
    private var valueId = 0
    private var requestTime = 0L
    private var loadAdTime = System.currentTimeMillis()
    /**
     * Whether the cached ad arrived while the VPN was connected; such an ad survives a forced
     * cache call.
     */
    private var loadForState = false
    private var responseInfo: String? = null
    private var responseId: String? = null

    /**
     * units[valueId] needs at least three entries, because the chain reaches index 2; unitId() is
     * read again on each access.
     */
    private val adUnit: String
        get() = if (multipleValue) units[valueId] else unitId()

    protected fun cacheNativeAd(force: Boolean) {
        if (checkAdsBlockState(position.eventName)) {
            log("${position.eventName} Block")
            return
        }
        // Even a forced call does nothing while a chain runs, because that chain delivers its own
        // result.
        if (isAdLoading) return
        // A forced refresh keeps an ad that was loaded while connected.
        if (force && !loadForState) {
            isShowing = false
            nativeAd = null
        }
        // Example: an ad loaded at t and checked at t + 3,000,001 ms, just over 50 minutes, is
        // dropped and a new one is loaded.
        if (nativeAd != null && whetherAdExpire()) nativeAd = null
        if (nativeAd == null) {
            isAdLoading = true
            valueId = 0
            requestTime = System.currentTimeMillis()
            loadNativeAd()
        }
    }

    private fun whetherAdExpire(): Boolean = System.currentTimeMillis() - loadAdTime > 3000000

    private fun loadNativeAd() {
        if (multipleValue && valueId >= 3) {
            nativeAd = null
            isAdLoading = false
            return
        }
        adReqLog(AppEventType.ReqAds.name, position.eventName, adUnit)
        AdLoader.Builder(adApp, adUnit)
            .forNativeAd { ad ->
                loadForState = adApp.isVpnConnected
                loadAdTime = System.currentTimeMillis()
                isAdLoading = false
                nativeAd = ad
                responseInfo = ad.responseInfo.toString()
                responseId = checkResponseId(responseInfo)
                adReqLog(
                    AppEventType.AdsLoad.name, position.eventName, adUnit,
                    extra = "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdLoad"
                )
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adReqLog(
                        AppEventType.ReqAdsFailure.name, position.eventName, adUnit,
                        extra = "${(System.currentTimeMillis() - requestTime) / 1000} sec - ${error.message}"
                    )
                    // With fallback units there are three attempts, at valueId 0, 1 and 2; with
                    // one unit, a failure at 3 s retries but a failure at 6 s ends the chain.
                    if ((multipleValue && valueId < 3) || (!multipleValue && System.currentTimeMillis() - requestTime <= 5000)) {
                        // The retry outlives any screen, and its state changes run on the main
                        // thread.
                        GlobalScope.launch {
                            delay(if (multipleValue) 1000L else 1500L)
                            withContext(Dispatchers.Main) {
                                valueId += 1
                                loadNativeAd()
                            }
                        }
                    } else {
                        nativeAd = null
                        isAdLoading = false
                    }
                }

                override fun onAdClicked() {
                    addClickedCount(position.eventName)
                    adReqLog(AppEventType.AdsClicked.name, position.eventName, adUnit)
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the cached ad in the container of a resumed activity; true when it was shown.
     */
    protected fun displayNativeAd(activity: AppCompatActivity, container: FrameLayout): Boolean {
        val ad = nativeAd ?: return false
        if (activity.lifecycle.currentState != Lifecycle.State.RESUMED) return false
        val adView = LayoutInflater.from(activity).inflate(R.layout.native_ad_view, container, false) as NativeAdView
        adView.headlineView = adView.findViewById<TextView>(R.id.ad_headline).apply { text = ad.headline }
        adView.bodyView = adView.findViewById<TextView>(R.id.ad_body).apply { text = ad.body }
        adView.callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action).apply { text = ad.callToAction }
        // Paid events that arrive after the show are logged with responseId and responseInfo as
        // they stand when the event fires.
        ad.setOnPaidEventListener {
            adReqLog(AppEventType.AdsValue.name, position.eventName, adUnit, it, "", responseId, responseInfo)
        }
        adView.setNativeAd(ad)
        // Any earlier ad view is replaced, so the container holds one ad.
        container.removeAllViews()
        container.addView(adView)
        // A shown ad is not shown again; the next cache call loads a new one. As the interstitials
        // do on show, loadForState is cleared, so the forced cache when the screen closes ends isShowing.
        nativeAd = null
        isShowing = true
        loadForState = false
        addShowCount(position.eventName)
        adReqLog(AppEventType.AdsShow.name, position.eventName, adUnit)
        return true
    }

    /**
     * A load already in flight can still set nativeAd when it completes.
     */
    fun destroyAds() {
        nativeAd = null
        isAdLoading = false
        isShowing = false
    }
}
