package com.github.prirara

import com.github.prirara.ad.manager.ResultNativeManager
import com.github.prirara.util.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Polls once a second until the result native ad is available, then runs the callback on the main thread.
suspend fun awaitResultNativeAd(callback: () -> Unit) {
    // Always waits at least one second, even if the ad already exists; without an ad it loops
    // until cancelled.
    do {
        delay(1_000L)
    } while (ResultNativeManager.get().resultNativeAd == null)
    log("Resume")
    withContext(Dispatchers.Main) {
        callback()
    }
}
