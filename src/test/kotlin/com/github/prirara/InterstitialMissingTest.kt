/*
 * Checks that the result page still opens when the connect or disconnect interstitial is blocked
 * by its show count or fails to show. Each tap toggles between connected (100) and disconnected
 * (200), so statuses alternate.
 */
package com.github.prirara

import android.view.View
import com.github.prirara.ad.interstitialAdHomeShowCount
import com.github.prirara.ad.nativeAdResultShowCount
import com.github.prirara.ad.waitInterval
import com.github.shadowsocks.bg.BaseService
import com.google.android.gms.ads.AdStandIn
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialMissingTest {
    @Test
    fun aBlockedOrUnshownInterstitialStillLeadsToTheResultPage() {
        waitInterval = 60000
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", AppDriver.vpnServer(64 * 1024), 5, "US"))
        val toggle = main.findViewById<View>(R.id.iv_vpn_connection)
        // Taps the toggle and returns the status of the result page it opens.
        fun tapForStatus(): Int {
            toggle.performClick()
            return AppDriver.awaitStarted(ResultActivity::class.java, 30000)!!.getIntExtra("status", 0)
        }
        // The connect interstitial blocked, first with the result native ad blocked too.
        interstitialAdHomeShowCount = 21
        nativeAdResultShowCount = 11
        assertEquals(100, tapForStatus())
        // The toggle must be usable again once the result page opens.
        assertTrue(toggle.isEnabled)
        assertEquals(200, tapForStatus())
        // Only the native count is reset, and the interstitial stays blocked.
        nativeAdResultShowCount = 0
        assertEquals(100, tapForStatus())
        assertTrue(toggle.isEnabled)

        // An interstitial that loads but fails to show.
        interstitialAdHomeShowCount = 0
        // failShows makes the loaded interstitial fail at show time, yet the disconnect must still
        // finish and reach the result page.
        AdStandIn.failShows = true
        assertEquals(200, tapForStatus())
        assertEquals(BaseService.State.Stopped, main.state)
    }
}
