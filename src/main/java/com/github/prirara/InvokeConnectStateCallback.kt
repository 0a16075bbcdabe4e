/*
 * Runs the callback at once in the caller's context, without suspending.
 */
package com.github.prirara

suspend fun invokeConnectStateCallback(callback: () -> Unit) {
    callback()
}
