/*
 * Waits 300 ms in the coroutine, then calls jumpToResultPage.
 */
package com.github.prirara

import com.github.prirara.util.log
import kotlinx.coroutines.delay

suspend fun MainActivity.jumpToResultPageAfterDelay() {
    delay(300)
    log("jumpToResultPage - 300")
    jumpToResultPage()
}
