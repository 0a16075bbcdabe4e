/*
 * Loads, caches and shows one app-open ad through the Google Mobile Ads AppOpenAd API, with retry
 * and expiry handling. The shared instance from get() holds the cached ad plus loading and showing
 * flags. cacheStartOpenAd decides whether a request is needed, loadStartOpenAd performs it and
 * retries on failure, and displayStartOpenAd attaches the paid-value and full-screen callbacks
 * before showing. On dismissal the state is reset, a close event is posted on the EventBus, and a
 * new load is scheduled three seconds later.
 */
package com.github.prirara.ad.manager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.AdsPositionEvent.StartOpenEvent
import com.github.prirara.ad.AppEventType.AdsClicked
import com.github.prirara.ad.AppEventType.AdsLoad
import com.github.prirara.ad.AppEventType.AdsShow
import com.github.prirara.ad.AppEventType.AdsValue
import com.github.prirara.ad.AppEventType.ReqAds
import com.github.prirara.ad.AppEventType.ReqAdsFailure
import com.github.prirara.ad.adApp
import com.github.prirara.ad.adReqLog
import com.github.prirara.ad.adValueOpenUnit
import com.github.prirara.ad.addClickedCount
import com.github.prirara.ad.addShowCount
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.multipleValue
import com.github.prirara.ad.openAdId
import com.github.prirara.util.checkResponseId
import com.github.prirara.util.log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class StartOpenManager {
    companion object {
        private var instance: StartOpenManager? = null
        /**
         * Creates the instance on the first call and returns that same instance on later calls.
         */
        fun get(): StartOpenManager {
            if (instance == null) {
                instance = StartOpenManager()
            }
            return instance!!
        }
    }
    var startOpenAd: AppOpenAd? = null
    var isAdLoading = false
    var isShowing = false
    /**
     * Index into adValueOpenUnit when multipleValue is set; reset to 0 for each new load cycle and
     * raised by one after each failed attempt.
     */
    var valueId = 0
    private var responseId: String? = null
    private var responseInfo: String? = null
    private var requestTime = 0L
    private var loadAdTime = System.currentTimeMillis()
    /**
     * Set from the VPN state when a load succeeds and cleared once the ad shows; while it is true,
     * a forced cache call keeps the existing ad.
     */
    private var loadForState = false //是否是在vpn的情况下加载的广告

    /**
     * Returns at once when the position is blocked or a load is in flight, so at most one request
     * chain runs at a time.
     */
    fun cacheStartOpenAd(force: Boolean = false) {
        if (checkAdsBlockState(StartOpenEvent.eventName)) {
            log("StartOpenEvent Block")
            return
        }
        if (isAdLoading) {
            return
        }
        if (force && !loadForState) {
            isShowing = false
            startOpenAd = null
        }
        if (startOpenAd == null) {
            isAdLoading = true
            valueId = 0
            requestTime = System.currentTimeMillis()
            loadStartOpenAd()
        }
        // Only reachable with an ad already cached, because a load started just above completes
        // asynchronously and leaves startOpenAd null here.
        if (startOpenAd != null && whetherAdExpire()) {
            isAdLoading = true
            valueId = 0
            startOpenAd = null
            requestTime = System.currentTimeMillis()
            loadStartOpenAd()
        }
    }

    //广告是否过期
    private fun whetherAdExpire(): Boolean {
        // 3000000 ms is 50 minutes, counted from the last successful load, or from construction if
        // no ad has loaded yet.
        return System.currentTimeMillis() - loadAdTime > 3000000
    }

    fun loadStartOpenAd() {
        // Ends a multi-unit chain after three attempts: units 0, 1 and 2 are tried, and the
        // failure at index 2 raises valueId to 3, which lands here and clears the loading flag.
        if (multipleValue && valueId >= 3) {
            startOpenAd = null
            isAdLoading = false
            return
        }
        ReqAds.name.adReqLog(StartOpenEvent.eventName, if (multipleValue) adValueOpenUnit[valueId] else openAdId)
        log("StartOpenManager Request")

        AppOpenAd.load(
            adApp,
            if (multipleValue) adValueOpenUnit[valueId] else openAdId,
            AdManagerAdRequest.Builder().build(),
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    log("StartOpenManager onAdFailedToLoad - 花费时间：${(System.currentTimeMillis() - requestTime) / 1000} 秒 - ${adError.message}")
                    ReqAdsFailure.name.adReqLog(
                        StartOpenEvent.eventName,
                        if (multipleValue) adValueOpenUnit[valueId]
                        else openAdId,
                        null,
                        "${(System.currentTimeMillis() - requestTime) / 1000} sec - ${adError.message} - ${adError.responseInfo}"
                    )
                    // && binds tighter than ||. In single-unit mode, retries continue while
                    // failures arrive within 5000 ms of the first request: a failure at 1 s
                    // retries at 2.5 s, but a failure at 5.5 s stops the chain.
                    if (multipleValue && valueId < 3 || !multipleValue && System.currentTimeMillis() - requestTime <= 5000) {
                        GlobalScope.launch {
                            delay(if (multipleValue) 1000 else 1500)
                            withContext(Dispatchers.Main) {
                                // Runs on the main thread before reloading; in single-unit mode
                                // the counter still rises but does not choose the unit.
                                valueId++
                                loadStartOpenAd()
                            }
                        }
                    } else {
                        startOpenAd = null
                        isAdLoading = false
                    }
                }

                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    super.onAdLoaded(appOpenAd)
                    log("StartOpenManager onAdLoaded - 花费时间：${(System.currentTimeMillis() - requestTime) / 1000} 秒")
                    loadForState = adApp.isVpnConnected
                    loadAdTime = System.currentTimeMillis()
                    isAdLoading = false
                    startOpenAd = appOpenAd
                    responseInfo = appOpenAd.responseInfo.toString()
                    // The id taken from the response info text is kept and reported later with
                    // paid events.
                    responseId = checkResponseId(responseInfo)
                    AdsLoad.name.adReqLog(
                        StartOpenEvent.eventName,
                        if (multipleValue) adValueOpenUnit[valueId] else openAdId,
                        null,
                        "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdLoad"
                    )
                }
            }
        )
    }

    /**
     * Must run before show, because these callbacks drive every state change after display.
     */
    private fun adStatusAdCallback() {
        startOpenAd?.let {
            it.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)

                    startOpenAd = null
                    isShowing = false
                    EventBus.getDefault().post(AdsControlEvent.StartOpenAdClose)
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    addClickedCount(StartOpenEvent.eventName)
                    AdsClicked.name.adReqLog(
                        StartOpenEvent.eventName,
                        if (multipleValue) adValueOpenUnit[valueId] else openAdId
                    )
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()

                    // Dropping the reference on show stops the same ad from being shown twice.
                    // isShowing then blocks displayStartOpenAd until dismissal or destroyAds.
                    startOpenAd = null
                    isShowing = true
                    loadForState = false
                    addShowCount(StartOpenEvent.eventName)
                    AdsShow.name.adReqLog(
                        StartOpenEvent.eventName,
                        if (multipleValue) adValueOpenUnit[valueId] else openAdId
                    )
                }

                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    log("StartOpenManager onAdDismissedFullScreenContent")

                    destroyAds()
                    EventBus.getDefault().post(AdsControlEvent.StartOpenAdClose)

                    // Reloads three seconds after dismissal without force, so the cache call
                    // requests a new ad because startOpenAd is now null.
                    GlobalScope.launch {
                        delay(3000)
                        withContext(Dispatchers.Main) {
                            cacheStartOpenAd(false)
                        }
                    }
                }
            }
        }
    }

    //价值回调函数
    private fun adValueCallback() {
        // Logs each paid event with the unit, the response id and the info captured at load time.
        startOpenAd?.setOnPaidEventListener {
            AdsValue.name.adReqLog(
                StartOpenEvent.eventName,
                if (multipleValue) adValueOpenUnit[valueId] else openAdId,
                it,
                "",
                responseId,
                responseInfo
            )
        }
    }

    /**
     * Returns true only when an ad is cached, the activity is resumed and nothing is showing. true
     * means the show was scheduled, not that it succeeded.
     */
    fun displayStartOpenAd(activity: AppCompatActivity): Boolean {
        if (startOpenAd == null) {
            return false
        }

        return if (activity.lifecycle.currentState == Lifecycle.State.RESUMED && !isShowing) {
            adValueCallback()
            adStatusAdCallback()
            // Launched in the activity's lifecycle scope, so it is cancelled if the activity is
            // destroyed first. The safe call covers the ad being cleared before it runs.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                startOpenAd?.show(activity)
            }
            true
        } else {
            false
        }
    }

    /**
     * Does not cancel a request in flight, and a later onAdLoaded can still store a new ad.
     */
    fun destroyAds() {
        startOpenAd = null
        isAdLoading = false
        isShowing = false
    }
}
