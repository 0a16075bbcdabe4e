/*
 * Starts the VPN service before main exists, as a service left running would be. It then checks
 * that main paints it as connected on bind. A tap must then disconnect, count one interstitial and
 * open the result page with status 200.
 */
package com.github.prirara

import android.view.View
import android.widget.ImageView
import com.github.prirara.ad.interstitialAdHomeShowCount
import com.github.prirara.ad.registerServerStatus
import com.github.prirara.ad.waitInterval
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisconnectTest {
    @Test
    fun runningServiceIsPaintedOnBindAndDisconnectShowsInterstitialThenResultPage() {
        waitInterval = 60000
        val port = AppDriver.vpnServer(64 * 1024)
        // The service was left running by an earlier visit, which had started it.
        registerServerStatus = true
        // The profile is parsed from the share code, saved and made current, so startService has
        // something to run.
        val profile = Profile.findAllUrls(AppDriver.shareCode(port, "US-Chicago")).first()
        Core.switchProfile(ProfileManager.createProfile(profile).id)
        Core.startService()
        // main is created after startService, so it can learn the Connected state only by binding
        // to the running service.
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", port, 5, "US"))
        assertEquals(BaseService.State.Connected, main.state)
        val connectIcon = main.findViewById<ImageView>(R.id.connect_btn)
        // createdFromResId tells which drawable the button holds: the connect icon while
        // connected, the disconnect icon after the stop.
        assertEquals(R.drawable.ic_connect_icon, shadowOf(connectIcon.drawable).createdFromResId)

        main.findViewById<View>(R.id.iv_vpn_connection).performClick()
        val result = AppDriver.awaitStarted(ResultActivity::class.java, 30000)!!
        // 200 is the disconnected status of the result page.
        assertEquals(200, result.getIntExtra("status", 0))
        assertEquals(1, interstitialAdHomeShowCount)
        assertEquals(BaseService.State.Stopped, main.state)
        assertEquals(R.drawable.ic_disconnect_icon, shadowOf(connectIcon.drawable).createdFromResId)
    }
}
