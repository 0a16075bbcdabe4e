/*
 * Waits one second, then up to five seconds for the checkResult callback, then checks each second
 * for a loaded home interstitial. When one displays, it clears checkResult and checkServer,
 * cancels jobHomeInter and sets the semicircle progress from connectStatus.
 */
package com.github.prirara

import com.github.prirara.ad.manager.HomeInterManager
import com.github.prirara.ad.waitInterval
import com.github.prirara.util.log

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.coroutines.resume

suspend fun MainActivity.toggleHomeInter() {
    log("withTimeout 10")
    delay(1000)
    // A timeout here returns null instead of throwing, so the polling loop still starts.
    withTimeoutOrNull(5000) {
        suspendCancellableCoroutine<Unit> {
            log("suspendCancellableCoroutine")
            checkResult { it.resume(Unit) }
        }
    }
    log("while HomeInter")
    // There is no overall time limit here. The loop ends only when an ad shows or jobHomeInter
    // stops.
    while (jobHomeInter != null && jobHomeInter!!.isActive) {
        if (HomeInterManager.get().homeInterAd != null) {
            showLoading()
            delay(1000)
            val result: Boolean = HomeInterManager.get().displayHomeInterAd(this@toggleHomeInter)
            // A false result leaves the job running, so the next pass retries.
            if (result) {
                checkResult = false
                checkServer = false
                jobHomeInter?.cancel()
                jobHomeInter = null
                if (connectStatus) {
                    // Integer division, e.g. a waitInterval of 5000 gives 5000 / 100 + 50 = 100.
                    semiCircle.progress = waitInterval.toInt() / 100 + 50
                } else {
                    semiCircle.progress = 0
                }
            }
        }
        delay(1000)
    }
}
