/*
 * Turns the callback of checkConnectState into a suspending wait.
 */
package com.github.prirara

import com.github.prirara.util.log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun MainActivity.awaitConnectState() {
    suspendCancellableCoroutine { continuation ->
        log("suspendCancellableCoroutine")
        checkConnectState {
            // The coroutine resumes only when checkConnectState calls back.
            continuation.resume(Unit)
        }
    }
}
