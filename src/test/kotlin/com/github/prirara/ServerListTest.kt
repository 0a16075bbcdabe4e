/*
 * Checks that defaultServer fills the server list from the backend, heaviest weight first. A
 * config that cannot be read must leave the list and the refresh flag unchanged.
 * WeightUtils.randomWeight must pick in proportion to weight and return null for an empty list.
 */
package com.github.prirara

import com.github.prirara.ad.adApp
import com.github.prirara.ad.defaultServer
import com.github.prirara.ad.serverConfig
import com.github.prirara.entity.VpnInfoEntity
import com.github.prirara.util.WeightUtils
import com.github.prirara.util.getVpnList
import com.github.prirara.util.syncFirebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    @Test
    fun appStartFillsTheListHeaviestFirstAndAnUnreadableConfigKeepsIt() {
        // Kept so serverConfig can be restored after the bad sync.
        val shipped = serverConfig
        val backend = AppDriver.backend(
            AppDriver.server("AU-Sydney", 9, 1, "AU"),
            AppDriver.server("US-Chicago", 9, 5, "US"),
            AppDriver.server("SG-Singapore", 9, 3, "SG")
        )
        defaultServer()
        assertTrue(AppDriver.settle(30000) { adApp.vpnInfoList.size == 3 })
        // Weights sent as 1, 5, 3 come back ordered 5, 3, 1.
        assertEquals(listOf(5, 3, 1), adApp.vpnInfoList.map { it.weight })
        assertEquals("US-Chicago", adApp.vpnInfoList[0].name)

        // The backend now serves text that cannot be parsed as a server list.
        backend.serverList = "not a server list"
        adApp.serverNeedRefresh = false
        var synced = false
        // syncFirebase must still call back, so the wait below ends.
        syncFirebase { synced = true }
        assertTrue(AppDriver.settle(30000) { synced })
        assertEquals(3, adApp.vpnInfoList.size)
        assertFalse(adApp.serverNeedRefresh)
        serverConfig = shipped
        assertNull(getVpnList())
    }

    @Test
    fun randomWeightPicksInProportionToWeight() {
        val list = listOf(
            VpnInfoEntity("A-a", "x", 1),
            VpnInfoEntity("B-b", "y", 9)
        )
        val heavy = (1..2000).count { WeightUtils.randomWeight(list) === list[1] }
        // Weight 9 of 10 gives about 1800 of 2000 draws, and the range allows 150 either way.
        assertTrue(heavy in 1650..1950)
        assertNull(WeightUtils.randomWeight(emptyList()))
    }
}
