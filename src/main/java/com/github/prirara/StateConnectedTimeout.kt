package com.github.prirara

import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.firstConfig
import com.github.prirara.ad.manager.HomeInterManager
import com.github.prirara.ad.waitInterval
import com.github.prirara.util.log

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.coroutines.resume

import org.greenrobot.eventbus.EventBus

/**
 * Clears firstConfig before waiting. The whole wait is capped by waitInterval; hitting that cap is
 * handled in the catch below.
 */
suspend fun MainActivity.stateConnectedTimeout() {
    firstConfig = false
    try {
        withTimeout(waitInterval) {
            log("withTimeout")
            // If checkResult never calls back, this gives up after 5 seconds and carries on
            // instead of failing. A longer waitInterval cannot end it sooner.
            withTimeoutOrNull(5000) {
                suspendCancellableCoroutine<Unit> {
                    log("suspendCancellableCoroutine")
                    checkResult { it.resume(Unit) }
                }
            }
            log("while HomeInterManager")
            // Checks for a loaded ad once a second until it shows or jobHomeInter stops.
            while (jobHomeInter != null && jobHomeInter!!.isActive) {
                log("HomeInterManager Ad : " + HomeInterManager.get().homeInterAd)
                if (HomeInterManager.get().homeInterAd != null) {
                    showLoading()
                    delay(1000)
                    val result: Boolean =
                        HomeInterManager.get().displayHomeInterAd(this@stateConnectedTimeout)
                    if (result) {
                        checkResult = false
                        checkServer = false
                        // Cancelling and nulling jobHomeInter ends the loop and skips the timeout
                        // handling.
                        jobHomeInter?.cancel()
                        jobHomeInter = null
                    }
                }
                delay(1000)
            }
        }
    } catch (e: TimeoutCancellationException) {
        // The ad never showed in time: hand the activity over and report the interstitial as closed
        if (jobHomeInter != null) {
            HomeInterManager.get().showActivity = this@stateConnectedTimeout
            EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
        }
    }
}
