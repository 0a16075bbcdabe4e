/*
 * Sends ad and connect events through adReqLog and reads them back as JSON from a local backend.
 * Location fields must come from the encrypted localInfo and app fields from the package. When
 * connected, VPN address fields must come from the current share code. logEvent is checked
 * separately against Firebase Analytics.
 */
package com.github.prirara

import com.github.prirara.ad.AppEventType
import com.github.prirara.ad.adApp
import com.github.prirara.ad.adReqLog
import com.github.prirara.ad.localInfo
import com.github.prirara.entity.VpnInfoEntity
import com.github.prirara.util.AesTools
import com.github.prirara.util.logEvent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventReportTest {
    @Test
    fun eventsReachTheBackendWithDeviceAppVpnAndLocationFields() {
        val backend = AppDriver.backend()
        // localInfo is stored encrypted with AesTools, and the fields of this JSON must reappear
        // decrypted in each report.
        localInfo = AesTools.encrypt(
            """{"city":"Berlin","country":"DE","hostname":"host.example","ip":"192.0.2.7","loc":"52.5,13.4",""" +
                """"org":"Example Net","postal":"10115","readme":"","region":"Berlin","timezone":"Europe/Berlin"}"""
        )
        // Waits until at least n events have arrived, then parses event n, counting from 1.
        fun received(n: Int): Map<*, *> {
            assertTrue(AppDriver.settle(30000) { backend.events.size >= n })
            return Gson().fromJson(backend.events[n - 1], Map::class.java)
        }

        // status, position and uid are passed in order, and msg is sent as errorInfo.
        adReqLog(AppEventType.AdsShow.name, "Home Native", "unit-1", msg = "shown")
        val first = received(1)
        assertEquals(
            listOf("AdsShow", "Home Native", "unit-1", "shown", "Berlin", "DE", "10115", "Europe/Berlin", "192.0.2.7", "com.magic.vpn.plus", "1.0", "true"),
            listOf("status", "position", "uid", "errorInfo", "city", "country", "postal", "timezone", "cip", "pkg", "appVersionCode", "payUser").map { first[it] }
        )
        // aid is only checked to exist here, and the second event must carry the same value.
        assertNotNull(first["aid"])

        adApp.isVpnConnected = true
        adApp.currentVpn = VpnInfoEntity("US-Chicago", AppDriver.shareCode(9, "US-Chicago", "127.0.0.5"))
        // Same call in extension form. With the VPN marked connected, the share code's address
        // fills ipvpn, cip and ips.
        AppEventType.ConnectPrepare.name.adReqLog("Home VPN", extra = "127.0.0.5")
        val second = received(2)
        assertEquals(listOf("127.0.0.5", "127.0.0.5", "127.0.0.5", first["aid"]), listOf("ipvpn", "cip", "ips", "aid").map { second[it] })

        "ClickedConnect".logEvent()
        assertTrue("ClickedConnect" in FirebaseAnalytics.getInstance(adApp).events)
    }
}
