/*
 * Keeps one preloaded home-placement interstitial from the Google Mobile Ads SDK, retries failed
 * loads, shows it on a resumed activity and reports each outcome as an AdsControlEvent on
 * EventBus. cacheHomeInterAd starts a load chain in loadHomeInterAd, whose callback either stores
 * the ad or retries after a delay until it gives up and posts HomeInterstitialClose.
 * displayHomeInterAd attaches the paid and full-screen callbacks before showing. After a show, a
 * coroutine posts a timeout close unless the dismiss callback cancels it first. All state lives in
 * the one instance returned by get() and is shared by SDK callbacks and GlobalScope coroutines.
 */
package com.github.prirara.ad.manager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.AppEventType
import com.github.prirara.ad.adApp
import com.github.prirara.ad.adNeedCache
import com.github.prirara.ad.adReqLog
import com.github.prirara.ad.adValueConnectInterstitialUnit
import com.github.prirara.ad.addClickedCount
import com.github.prirara.ad.addShowCount
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.interstitialAdConnectId
import com.github.prirara.ad.multipleValue
import com.github.prirara.util.checkResponseId
import com.github.prirara.util.log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.greenrobot.eventbus.EventBus

class HomeInterManager {
    private var retry = 0
    var homeInterAd: InterstitialAd? = null
    /**
     * True when the held ad was loaded while adApp.isVpnConnected was true; cleared once an ad
     * shows. While true, a forced cacheHomeInterAd keeps the held ad instead of discarding it.
     */
    private var loadForStatus = false
    /**
     * Starts at construction time and is reset in onAdLoaded; whetherAdExpire measures age from
     * it.
     */
    private var loadAdTime = System.currentTimeMillis()
    /**
     * Set once per load chain, not per retry, so the elapsed seconds in the logs and the 5-second
     * limit in onAdFailedToLoad cover the whole chain.
     */
    private var requestTime = 0L
    /**
     * Index into adValueConnectInterstitialUnit when multipleValue is set; reset to 0 at each new
     * chain and raised by one per retry.
     */
    private var valueId = 0
    var isShowing = false
    /**
     * Guards against a second load chain; cleared only when an ad loads, the chain gives up, or
     * destroyAds runs.
     */
    var isAdLoading = false
    var showActivity: AppCompatActivity? = null

    //倒计时
    private var interJob: Job? = null
    /**
     * Seconds counted by interJob since the ad showed; reset when the timer ends or the ad is
     * dismissed.
     */
    private var showTimeCount = 0

    /**
     * While false, displayHomeInterAd refuses to show and posts a close event instead.
     */
    var actVisibleState = true

    /**
     * Loading is asynchronous, so when the first branch starts a load homeInterAd is still null
     * and the expiry branch is skipped; the expiry branch runs only for an ad already held.
     */
    fun cacheHomeInterAd(force: Boolean = false) {
        if (checkAdsBlockState(AdsPositionEvent.HomeInterstitialEvent.eventName)) {
            log("HomeInterstitialEvent Block")
            return
        }
        if (isAdLoading) return
        if (force) {
            if (!loadForStatus) {
                isShowing = false
                homeInterAd = null
            }
        }
        if (homeInterAd == null) {
            isAdLoading = true
            valueId = 0
            requestTime = System.currentTimeMillis()

            loadHomeInterAd()
        }
        if (homeInterAd != null) {
            // 3,000,000 ms is 50 minutes, so an ad loaded 51 minutes ago is dropped and reloaded.
            if (whetherAdExpire()) {
                isAdLoading = true
                valueId = 0
                homeInterAd = null
                requestTime = System.currentTimeMillis()

                loadHomeInterAd()
            }
        }
    }


    private fun whetherAdExpire(): Boolean {
        return (System.currentTimeMillis() - loadAdTime) > 3000000
    }

    private fun loadHomeInterAd() {
        // With multipleValue, units 0, 1 and 2 are tried in turn; the retry after a failure on
        // unit 2 raises valueId to 3 and ends the chain here.
        if (multipleValue && (valueId >= 3)) {
            homeInterAd = null
            isAdLoading = false
            EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
            return
        }
        val adRequest = AdRequest.Builder().build()
        adReqLog(
            AppEventType.ReqAds.name,
            AdsPositionEvent.HomeInterstitialEvent.eventName,
            if (multipleValue) adValueConnectInterstitialUnit[valueId] else interstitialAdConnectId
        )
        log("HomeInterManager Request")
        InterstitialAd.load(
            adApp,
            if (multipleValue) adValueConnectInterstitialUnit[valueId] else interstitialAdConnectId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Handle the error.
                    log("HomeInterManager onAdFailedToLoad  - 花费时间：${((System.currentTimeMillis() - requestTime) / 1000)} 秒  : ${adError.message}")

                    adReqLog(
                        AppEventType.ReqAdsFailure.name,
                        AdsPositionEvent.HomeInterstitialEvent.eventName,
                        if (multipleValue) adValueConnectInterstitialUnit[valueId] else interstitialAdConnectId,
                        msg = "${((System.currentTimeMillis() - requestTime) / 1000)} sce - ${adError.message} - ${adError.responseInfo}"
                    )
                    // With multipleValue the first test sends every failure with valueId below 3
                    // to a retry. Without it, the same unit is retried every 1.5 s until a failure
                    // arrives more than 5 s after requestTime: failing at 0.8 s, 3.0 s and then
                    // 5.2 s gives up on the third failure.
                    if (!(multipleValue && (valueId < 3)) && (multipleValue || ((System.currentTimeMillis() - requestTime) > 1000 * 5))) {
                        homeInterAd = null
                        isAdLoading = false
                        EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
                    } else {
                        // isAdLoading stays true during the delay, so cacheHomeInterAd cannot
                        // start a parallel chain; valueId changes and the reload happen on the
                        // main thread.
                        GlobalScope.launch {
                            delay(if (multipleValue) 1000L else 1500L)
                            withContext(Dispatchers.Main) {
                                valueId += 1
                                loadHomeInterAd()
                            }
                        }
                    }
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    log("HomeInterManager onAdLoaded - 花费时间：${((System.currentTimeMillis() - requestTime) / 1000)} 秒")
                    loadAdTime = System.currentTimeMillis()
                    isAdLoading = false
                    loadForStatus = adApp.isVpnConnected
                    retry = 0
                    homeInterAd = interstitialAd
                    // Kept for the paid-event log in adValueCallback.
                    responseInfo = interstitialAd.responseInfo.toString()
                    responseId = checkResponseId(responseInfo)
                    adReqLog(
                        eventType = AppEventType.AdsLoad.name,
                        adPlace = AdsPositionEvent.HomeInterstitialEvent.eventName,
                        adUnit = if (multipleValue) adValueConnectInterstitialUnit[valueId] else interstitialAdConnectId,
                        msg = "${((System.currentTimeMillis() - requestTime) / 1000)} sec - AdLoad"
                    )

                    //重复缓存
                    GlobalScope.launch {
                        // With a fresh ad held and force false this call loads nothing; it starts
                        // a new load only if the ad was cleared meanwhile, for example by a show
                        // failure, a dismiss or destroyAds.
                        delay(3000L)
                        withContext(Dispatchers.Main) {
                            cacheHomeInterAd()
                        }
                    }
                }
            })
    }

    private var responseInfo: String? = null
    private var responseId: String? = null
    /**
     * Must run before show, because the callbacks are set on the ad currently held and later read
     * and reset the manager's state.
     */
    private fun adStatusAdCallback() {
        homeInterAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                homeInterAd = null
                // The waiting screen goes on as after a close, and the next ad is requested as
                // after a dismiss.
                EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
                if (adApp.isVpnConnected || adNeedCache) cacheHomeInterAd()
            }

            override fun onAdClicked() {
                super.onAdClicked()

                addClickedCount(AdsPositionEvent.HomeInterstitialEvent.eventName)
                adReqLog(
                    AppEventType.AdsClicked.name,
                    AdsPositionEvent.HomeInterstitialEvent.eventName,
                    if (multipleValue) adValueConnectInterstitialUnit[valueId] else interstitialAdConnectId
                )
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                log("HomeInterManager onAdShowedFullScreenContent")
                isShowing = true
                loadForStatus = false
                addShowCount(AdsPositionEvent.HomeInterstitialEvent.eventName)
                adReqLog(
                    AppEventType.AdsShow.name,
                    AdsPositionEvent.HomeInterstitialEvent.eventName,
                    if (multipleValue) adValueConnectInterstitialUnit[valueId] else interstitialAdConnectId
                )
                EventBus.getDefault().post(AdsControlEvent.HomeInterstitialShow)

                //Start interJob timeout
                interJob?.cancel()
                interJob = null
                // The loop ticks once a second after a 1 s delay, and withTimeout also ends it
                // after 14 s, so either path posts HomeInterstitialTimeOutClose about 15 s after
                // the show. The job cancels itself there, and the next delay ends the coroutine.
                interJob = GlobalScope.launch {
                    delay(1000L)
                    try {
                        withTimeout(14 * 1000) {
                            while (interJob?.isActive == true) {
                                if (showTimeCount >= 14) {
                                    interJob?.cancel()
                                    interJob = null
                                    showTimeCount = 0
                                    log("interJob : HomeInterstitialClose")
                                    EventBus.getDefault()
                                        .post(AdsControlEvent.HomeInterstitialTimeOutClose)
                                }
                                log("ShowTimeCount : $showTimeCount")
                                showTimeCount += 1
                                delay(1000L)
                            }
                        }
                    } catch (e: TimeoutCancellationException) {
                        // A dismiss cancels the job and nulls interJob first, so this check keeps
                        // a timeout event from following a normal close.
                        if (interJob != null) {
                            log("interJob TimeoutCancellationException : HomeInterstitialClose")
                            interJob?.cancel()
                            interJob = null
                            showTimeCount = 0
                            EventBus.getDefault()
                                .post(AdsControlEvent.HomeInterstitialTimeOutClose)
                        }
                    }
                }
            }

            // Cancelling interJob here stops a timeout close from arriving after the user closed
            // the ad; a reload follows only with VPN or adNeedCache and an unblocked placement.
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                log("onAdDismissedFullScreenContent")
                EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
                isShowing = false
                homeInterAd = null
                interJob?.cancel()
                interJob = null
                showTimeCount = 0
                if (adApp.isVpnConnected || adNeedCache) {
                    if (!checkAdsBlockState(AdsPositionEvent.HomeInterstitialEvent.eventName)) {
                        cacheHomeInterAd()
                    }
                }
            }
        }
    }

    /**
     * valueId still indexes the unit that loaded this ad, since a new chain resets it only after
     * the ad is cleared.
     */
    private fun adValueCallback() {
        homeInterAd?.setOnPaidEventListener {
            adReqLog(
                AppEventType.AdsValue.name,
                AdsPositionEvent.HomeInterstitialEvent.eventName,
                if (multipleValue) adValueConnectInterstitialUnit[valueId] else interstitialAdConnectId,
                it,
                "",
                responseId,
                responseInfo
            )
        }
    }

    /**
     * Returns true once a show is scheduled, which needs a held ad, a RESUMED activity and no ad
     * already showing; a failed show is reported later through onAdFailedToShowFullScreenContent.
     * Only the hidden-activity case posts a close event.
     */
    fun displayHomeInterAd(activity: AppCompatActivity): Boolean {
        if (!actVisibleState) {
            EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
            return false
        }
        if (homeInterAd == null) {
            log("Show Inter : homeInterAd - $homeInterAd")
            return false
        }
        if (activity.lifecycle.currentState == Lifecycle.State.RESUMED && !isShowing) {
            adValueCallback()
            adStatusAdCallback()
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // Reads homeInterAd again when the coroutine runs, so an ad cleared in between is
                // not shown.
                homeInterAd?.show(activity)
                log("show activity : homeInterAd - $homeInterAd")
                showActivity = activity
            }
            return true
        } else {
            log("Show Inter : ${(activity.lifecycle.currentState != Lifecycle.State.RESUMED)} - $isShowing")
            return false
        }
    }


    /**
     * Leaves interJob, valueId and loadForStatus as they are, and a load already in flight can
     * still store an ad through onAdLoaded.
     */
    fun destroyAds() {
        homeInterAd = null
        isAdLoading = false
        isShowing = false
        retry = 0
    }


    companion object {
        private var instance: HomeInterManager? = null

        /**
         * Creates the shared instance on the first call and returns that same instance afterwards.
         */
        fun get(): HomeInterManager {
            if (instance == null) {
                instance = HomeInterManager()
            }
            return instance!!
        }
    }
}
