/*
 * Runs the launcher with RxJava's computation scheduler swapped for a TestScheduler, so its wait
 * can be stepped. The server list syncs from the backend first. The launcher is still open after 9
 * s and finishing after 11 s, then MainActivity starts with the synced server current.
 */
package com.github.prirara

import com.github.prirara.ad.AdApplication
import com.github.prirara.ad.adApp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Virtual clock, where time moves only through advanceTimeBy.
     */
    private val clock = TestScheduler()

    /**
     * Removes the scheduler handler so later tests get real schedulers again.
     */
    @After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun launcherSyncsServersThenOpensMainAfterItsWait() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        assertTrue(AppDriver.app is AdApplication)
        AppDriver.backend(AppDriver.server("US-Chicago", 9, 5, "US"))
        val launch = AppDriver.launch()
        assertTrue(launch is LaunchActivity)
        assertTrue(AppDriver.settle(30000) { adApp.launchState })
        assertEquals("US-Chicago", adApp.vpnInfoList.single().name)

        // 9 s falls before the wait ends, and 2 s more passes it.
        clock.advanceTimeBy(9, TimeUnit.SECONDS)
        AppDriver.settle(100)
        assertEquals(false, launch.isFinishing)
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        AppDriver.settle(100)
        assertTrue(launch.isFinishing)
        // The intent the launcher started is run to get the main screen.
        val main = AppDriver.start(AppDriver.nextStarted()!!)
        assertTrue(main is MainActivity)
        assertEquals("US-Chicago", adApp.currentVpn?.name)
    }
}
