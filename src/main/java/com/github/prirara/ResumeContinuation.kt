/*
 * Wraps a continuation as a plain () -> Unit callback; invoking it resumes the continuation with
 * Unit.
 */
package com.github.prirara

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ResumeContinuation(private val continuation: CancellableContinuation<Unit>) : () -> Unit {
    override fun invoke() {
        continuation.resume(Unit)
    }
}
