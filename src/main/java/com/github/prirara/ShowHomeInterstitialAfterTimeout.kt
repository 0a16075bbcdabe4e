/*
 * Waits a bounded time for checkResult to call back, then stores this activity on HomeInterManager
 * and posts HomeInterstitialClose.
 */
package com.github.prirara

import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.manager.HomeInterManager
import com.github.prirara.ad.waitInterval
import com.github.prirara.util.log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.resume

// Waits for the result check to finish, but no longer than waitInterval.
suspend fun MainActivity.showHomeInterstitialAfterTimeout() {
    // On timeout the inner wait is cancelled and null returned; the result is ignored, so both
    // outcomes continue below.
    withTimeoutOrNull(waitInterval) {
        suspendCancellableCoroutine { continuation ->
            log("suspendCancellableCoroutine")
            checkResult {
                continuation.resume(Unit)
            }
        }
    }
    HomeInterManager.get().showActivity = this
    EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
}
