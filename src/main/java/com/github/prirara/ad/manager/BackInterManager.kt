/*
 * Loads, caches and shows one interstitial ad for the back-interstitial slot through the Google
 * Mobile Ads SDK, using a single shared instance returned by get(). cacheBackInterAd decides
 * whether a request is needed. loadLoadingInterAd sends it and schedules retries on failure, and
 * its load callback stores the ad with its load time and response data. displayLoadingInterAd
 * attaches the paid and full-screen callbacks before showing the ad in a resumed activity. Showing
 * the ad clears the cache, and dismissing it triggers a delayed reload, while EventBus events
 * report each show and close.
 */
package com.github.prirara.ad.manager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.AppEventType
import com.github.prirara.ad.addClickedCount
import com.github.prirara.ad.addShowCount
import com.github.prirara.ad.adApp
import com.github.prirara.ad.adReqLog
import com.github.prirara.ad.adValueBackInterstitialUnit
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.interstitialBackId
import com.github.prirara.ad.multipleValue
import com.github.prirara.util.checkResponseId
import com.github.prirara.util.log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class BackInterManager {

    /**
     * Set from adApp.isVpnConnected at each successful load; a forced cacheBackInterAd drops the
     * cached ad only while this is false.
     */
    private var loadForState = false

    /**
     * Set once per load sequence in cacheBackInterAd, not on retries, so the elapsed time logged
     * and the 5-second retry window cover the whole sequence.
     */
    private var requestTime = 0L

    /**
     * Starts at construction time and is reset on every successful load; whetherAdExpire compares
     * against it.
     */
    private var loadAdTime = System.currentTimeMillis()

    /**
     * Raw response text of the loaded ad, and below it the id taken from it by checkResponseId;
     * both are attached to paid-event logs.
     */
    private var responseInfo: String? = null

    private var responseId: String? = null

    var backInterAd: InterstitialAd? = null

    var isAdLoading: Boolean = false

    var isShowing = false

    /**
     * Index into adValueBackInterstitialUnit when multipleValue is set; it is reset to 0 per
     * sequence and raised by one per retry, and click, show and paid logs read it too.
     */
    internal var valueId = 0


    /**
     * Returns at once if the slot is blocked or a request is in flight; otherwise it starts a load
     * when nothing is cached or the cached ad has expired.
     */
    fun cacheBackInterAd(force: Boolean = false) {
        if (checkAdsBlockState(AdsPositionEvent.BackInterstitialEvent.eventName)) {
            log("BackInterstitialEvent Block")
            return
        }

        if (isAdLoading) {
            return
        }

        // A forced refresh keeps a cached ad that was loaded while adApp.isVpnConnected returned
        // true.
        if (force && !loadForState) {
            isShowing = false
            backInterAd = null
        }

        // The load is asynchronous, so backInterAd is still null when the next check runs and only
        // one request starts per call.
        if (backInterAd == null) {
            isAdLoading = true
            requestTime = System.currentTimeMillis()
            valueId = 0
            loadLoadingInterAd()
        }

        if (backInterAd != null && whetherAdExpire()) {
            isAdLoading = true
            backInterAd = null
            requestTime = System.currentTimeMillis()
            valueId = 0
            loadLoadingInterAd()
        }
    }


    private fun whetherAdExpire(): Boolean {
        // The limit is 1_000 * 100 * 30 = 3,000,000 ms, i.e. 50 minutes after the last successful
        // load.
        return (System.currentTimeMillis() - loadAdTime) > (1_000 * 100 * 30)
    }


    /**
     * Each failure raises valueId before calling again. With multipleValue the indices tried are
     * 0, 1 and 2, and at 3 the sequence stops with nothing cached, so the unit list is read up to
     * index 2.
     */
    internal fun loadLoadingInterAd() {
        if (multipleValue && valueId >= 3) {
            backInterAd = null
            isAdLoading = false
            return
        }

        val adRequest = AdRequest.Builder().build()

        adReqLog(
            AppEventType.ReqAds.name,
            AdsPositionEvent.BackInterstitialEvent.eventName,
            if (multipleValue) adValueBackInterstitialUnit[valueId] else interstitialBackId
        )
        log("BackInterManager Request")

        InterstitialAd.load(
            adApp, if (multipleValue) adValueBackInterstitialUnit[valueId] else interstitialBackId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    val costTime = System.currentTimeMillis() - requestTime

                    log("BackInterManager onAdLoaded - 花费时间：${costTime / 1000} 秒")

                    // The ad is stored here, and isAdLoading is cleared so later cacheBackInterAd
                    // calls can check expiry.
                    loadForState = adApp.isVpnConnected

                    loadAdTime = System.currentTimeMillis()

                    isAdLoading = false

                    backInterAd = interstitialAd

                    responseInfo = interstitialAd.responseInfo.toString()

                    responseId = checkResponseId(responseInfo)

                    adReqLog(
                        AppEventType.AdsLoad.name,
                        AdsPositionEvent.BackInterstitialEvent.eventName,
                        if (multipleValue) adValueBackInterstitialUnit[valueId] else interstitialBackId,
                        extra = "${(System.currentTimeMillis() - requestTime) / 1_000} sec - AdLoad"
                    )
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val costTime = System.currentTimeMillis() - requestTime

                    log("BackInterManager onAdFailedToLoad - 花费时间：${costTime / 1000} 秒 - ${adError.message}")

                    adReqLog(
                        AppEventType.ReqAdsFailure.name,
                        AdsPositionEvent.BackInterstitialEvent.eventName,
                        if (multipleValue) adValueBackInterstitialUnit[valueId] else interstitialBackId,
                        extra = "${(System.currentTimeMillis() - requestTime) / 1_000} sec - ${adError.message} - ${adError.responseInfo}"
                    )

                    if ((multipleValue && valueId < 3) || (!multipleValue && System.currentTimeMillis() - requestTime <= (1_000 * 5))) {
                        // The delay runs off the main thread; the state change and the next
                        // request run on Dispatchers.Main.
                        GlobalScope.launch {
                            delay(if (multipleValue) 1_000 else 1_500)
                            withContext(Dispatchers.Main) {
                                valueId += 1
                                loadLoadingInterAd()
                            }
                        }
                    } else {
                        // Clearing isAdLoading lets a later cacheBackInterAd start a fresh
                        // sequence.
                        backInterAd = null
                        isAdLoading = false
                    }
                }
            }
        )
    }

    /**
     * Must be installed before show, which displayLoadingInterAd does. Both the failure and
     * dismissal paths clear isShowing and post BackInterstitialClose.
     */
    private fun adStatusAdCallback() {
        backInterAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                backInterAd = null
                isShowing = false
                EventBus.getDefault().post(AdsControlEvent.BackInterstitialClose)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                addClickedCount(AdsPositionEvent.BackInterstitialEvent.eventName)
                adReqLog(
                    AppEventType.AdsClicked.name,
                    AdsPositionEvent.BackInterstitialEvent.eventName,
                    if (multipleValue) adValueBackInterstitialUnit[valueId] else interstitialBackId
                )
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                // An interstitial is shown only once, so the cache is emptied. isShowing stays
                // true until dismissal or failure, and while it does, displayLoadingInterAd
                // refuses to show.
                backInterAd = null
                isShowing = true
                addShowCount(AdsPositionEvent.BackInterstitialEvent.eventName)
                EventBus.getDefault().post(AdsControlEvent.BackInterstitialShow)
                adReqLog(
                    AppEventType.AdsShow.name,
                    AdsPositionEvent.BackInterstitialEvent.eventName,
                    if (multipleValue) adValueBackInterstitialUnit[valueId] else interstitialBackId
                )
            }

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                // Resets all flags before posting the close event, then requests a non-forced
                // reload after 3 s.
                destroyAds()
                EventBus.getDefault().post(AdsControlEvent.BackInterstitialClose)

                GlobalScope.launch {
                    delay(3_000)
                    withContext(Dispatchers.Main) {
                        cacheBackInterAd(false)
                    }
                }
            }
        }
    }

    /**
     * Logs each paid event with the response id and info saved from the load callback.
     */
    private fun adValueCallback() {
        backInterAd?.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
            adReqLog(
                AppEventType.AdsValue.name,
                AdsPositionEvent.BackInterstitialEvent.eventName,
                if (multipleValue) adValueBackInterstitialUnit[valueId] else interstitialBackId,
                adValue,
                extra = "",
                responseId = responseId, extraRv = responseInfo
            )
        }
    }

    /**
     * Returns true only when a show was scheduled. The show itself runs in the activity's
     * lifecycleScope, so it does not happen if that scope is cancelled first.
     */
    fun displayLoadingInterAd(activity: AppCompatActivity): Boolean {
        if (backInterAd == null) {
            return false
        } else if (activity.lifecycle.currentState == Lifecycle.State.RESUMED && !isShowing) {
            adValueCallback()
            adStatusAdCallback()
            activity.lifecycleScope.launch(Dispatchers.Main) {
                backInterAd?.show(activity)
            }

            return true
        }

        return false
    }

    /**
     * Clears only local state; a request already in flight can still store an ad when it loads.
     */
    fun destroyAds() {
        backInterAd = null
        isAdLoading = false
        isShowing = false
    }

    companion object {
        private var instance: BackInterManager? = null

        /**
         * Creates the instance on first call and returns the same one afterwards.
         */
        fun get(): BackInterManager {
            if (instance == null) {
                instance = BackInterManager()
            }

            return instance!!
        }
    }

}
