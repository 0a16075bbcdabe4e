/*
 * Checks that when every ad load fails, the launch screen still reaches MainActivity and shows no
 * open ad. It also checks that each fallback unit of the open ad is requested exactly once, in
 * listed order.
 */
package com.github.prirara

import android.content.Intent
import com.github.prirara.ad.adValueOpenUnit
import com.github.prirara.ad.openAdShowCount
import com.github.prirara.ad.waitInterval
import com.google.android.gms.ads.AdStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFallbackTest {
    @Test
    fun failingLoadsTryEachUnitInTurnAndTheLoadingScreenStillMovesOn() {
        AdStandIn.failLoads = true
        waitInterval = 5000
        val loading = AppDriver.start(Intent(AppDriver.app, LoadingActivity::class.java))
        assertNotNull(AppDriver.awaitStarted(MainActivity::class.java, 60000))
        assertEquals(0, openAdShowCount)
        // Waits for all three unit requests, which may still arrive after MainActivity has
        // started.
        AppDriver.settle(30000) { AdStandIn.requests.count { it in adValueOpenUnit } == 3 }
        assertEquals(adValueOpenUnit.toList(), AdStandIn.requests.filter { it in adValueOpenUnit })
        loading.finish()
    }
}
