/*
 * Suspends the caller until the callback passed to checkResult runs; with no timeout, only that
 * callback or cancellation ends the wait.
 */
package com.github.prirara

import com.github.prirara.util.log

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

suspend fun MainActivity.toggleCheckResult() {
    suspendCancellableCoroutine<Unit> {
        log("suspendCancellableCoroutine")
        checkResult { it.resume(Unit) }
    }
}
