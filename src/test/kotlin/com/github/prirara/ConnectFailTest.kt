/*
 * Drives two connects against a local VPN server. The first server sends no traffic, so the
 * connect must end Stopped, with a toast, a lowered weight and the server list open. The second
 * sends traffic, and leaving main while the traffic check runs must keep the connection and open
 * no list.
 */
package com.github.prirara

import android.content.Intent
import android.view.View
import com.github.prirara.ad.adApp
import com.github.prirara.ad.waitInterval
import com.github.shadowsocks.bg.BaseService
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectFailTest {
    @Test
    fun serverSendingNothingIsStoppedAndServerListOpens() {
        // waitInterval is kept short so the failed check ends well inside the 30 s wait below.
        waitInterval = 3000
        // vpnServer(0) is the server that sends nothing, as the test name says.
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", AppDriver.vpnServer(0), 5, "US"))
        main.findViewById<View>(R.id.iv_vpn_connection).performClick()
        assertNotNull(AppDriver.awaitStarted(ServerActivity::class.java, 30000))
        AppDriver.settle(500)
        assertEquals("Retry Other Server", ShadowToast.getTextOfLatestToast())
        assertEquals(BaseService.State.Stopped, main.state)
        assertFalse(adApp.isVpnConnected)
        // The failed server is left at weight 1, down from the 5 it was listed with.
        assertEquals(1, adApp.currentVpn!!.weight)

        // Leaving the screen during the traffic check keeps the connection and sends nobody to the list.
        waitInterval = 60000
        // With waitInterval at 60000 the check is still running when main is destroyed below.
        main.findViewById<View>(R.id.iv_vpn_connection).performClick()
        assertTrue(AppDriver.settle(30000) { main.state == BaseService.State.Connected })
        AppDriver.controller(main).pause().stop().destroy()
        // No server list start within 3 s shows that nobody was sent there.
        assertNull(AppDriver.awaitStarted(ServerActivity::class.java, 3000))
        // A fresh MainActivity must pick up the connection that kept running.
        val again = AppDriver.start(Intent(AppDriver.app, MainActivity::class.java)) as MainActivity
        assertTrue(AppDriver.settle(3000) { again.state == BaseService.State.Connected })
    }
}
