/*
 * Connects through a local VPN server that sends traffic and checks the accepted path. The profile
 * is built from the listed server, the state becomes Connected and a Connected analytics event is
 * logged. One home interstitial is shown, then the result page opens with status 100.
 */
package com.github.prirara

import android.widget.TextView
import com.github.prirara.ad.adApp
import com.github.prirara.ad.interstitialAdHomeShowCount
import com.github.prirara.ad.waitInterval
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.google.firebase.analytics.FirebaseAnalytics
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Test
    fun connectAcceptedAfterTrafficThenInterstitialThenResultPage() {
        waitInterval = 60000
        // The server sends 64 KiB, enough traffic for the connect to be accepted.
        val port = AppDriver.vpnServer(64 * 1024)
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", port, 5, "US"))
        assertEquals("US-Chicago", main.findViewById<TextView>(R.id.connectedserver).text)
        // The current profile's remote port comes from the listed server entry, so it matches the
        // local server.
        assertEquals(port, Core.currentProfile!!.main.remotePort)

        main.findViewById<android.view.View>(R.id.iv_vpn_connection).performClick()
        val result = AppDriver.awaitStarted(ResultActivity::class.java, 30000)!!
        // Status 100 marks the connected result page, while disconnects use 200.
        assertEquals(100, result.getIntExtra("status", 0))
        assertEquals(BaseService.State.Connected, main.state)
        assertTrue(adApp.isVpnConnected)
        assertTrue("Connected" in FirebaseAnalytics.getInstance(main).events)
        // Exactly one interstitial show is counted for this connect.
        assertEquals(1, interstitialAdHomeShowCount)
    }
}
