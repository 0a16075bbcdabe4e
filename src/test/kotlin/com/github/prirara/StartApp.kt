package com.github.prirara

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command. Starts the manifest's application and launcher activity
 * under Robolectric, with the backend stand-in on 127.0.0.1 serving two servers, and prints each
 * screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun show(activity: Activity) =
        println("== ${activity.javaClass.simpleName}: ${AppDriver.texts(activity).joinToString(" | ")}")

    @Test
    fun run() {
        val port = AppDriver.vpnServer(64 * 1024)
        AppDriver.backend(
            AppDriver.server("US-Chicago", port, 5, "US"),
            AppDriver.server("JP-Tokyo", port, 2, "JP")
        )
        var screen = AppDriver.launch()
        show(screen)
        // The launch screen waits about 10 s (real time), then opens the main screen.
        while (AppDriver.settle(60000) { AppDriver.nextStarted()?.also { screen = AppDriver.start(it) } != null }) {
            show(screen)
        }
    }
}
