/*
 * Checks that sending the app to the background finishes the server list but keeps the main
 * screen. It also checks that bringing main back then opens the loading screen.
 */
package com.github.prirara

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundReturnTest {
    @Test
    fun backgroundFinishesAllButMainAndTheReturnOpensTheLoadingScreen() {
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", 9, 5, "US"))
        val servers = AppDriver.start(Intent(main, ServerActivity::class.java))
        // Both screens are stopped, as when the app leaves the foreground. Only the server list is
        // expected to finish, which may take a while, hence the 30 s wait.
        AppDriver.controller(main).pause().stop()
        AppDriver.controller(servers).pause().stop()
        assertTrue(AppDriver.settle(30000) { servers.isFinishing })
        assertFalse(main.isFinishing)
        AppDriver.settle(500)

        // Restarting main is the return from the background that must lead to LoadingActivity.
        AppDriver.controller(main).restart()
        assertNotNull(AppDriver.awaitStarted(LoadingActivity::class.java, 30000))
    }
}
