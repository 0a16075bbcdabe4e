/*
 * Checks that the home native ad lands in main's ads container with its show and click counted. It
 * then toggles the VPN twice, so each result page shows its own native ad and
 * nativeAdResultShowCount rises from 1 to 2.
 */
package com.github.prirara

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.github.prirara.ad.nativeAdHomeClickedCount
import com.github.prirara.ad.nativeAdHomeShowCount
import com.github.prirara.ad.nativeAdResultShowCount
import com.github.prirara.ad.waitInterval
import com.google.android.gms.ads.nativead.NativeAdView
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    @Test
    fun homeNativeAdIsShownAndCountedAndEachResultPageShowsItsAd() {
        waitInterval = 60000
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", AppDriver.vpnServer(64 * 1024), 5, "US"))
        val container = main.findViewById<FrameLayout>(R.id.ads_container)
        // The ad loads asynchronously, and once it lands the container holds exactly one view.
        assertTrue(AppDriver.settle(30000) { container.childCount == 1 })
        val ad = container.getChildAt(0) as NativeAdView
        assertEquals(1, nativeAdHomeShowCount)
        // Tapping the call-to-action counts one home click.
        ad.findViewById<Button>(R.id.ad_call_to_action).performClick()
        assertEquals(1, nativeAdHomeClickedCount)

        // Connect, then disconnect: each result page shows the ad loaded for it.
        for ((status, shown) in listOf(100 to 1, 200 to 2)) {
            // The first pass connects (status 100), and the second disconnects (status 200).
            main.findViewById<View>(R.id.iv_vpn_connection).performClick()
            val intent = AppDriver.awaitStarted(ResultActivity::class.java, 30000)!!
            assertEquals(status, intent.getIntExtra("status", 0))
            // awaitStarted returns only the intent, so the result page must be started for its ad
            // to load.
            val result = AppDriver.start(intent)
            val resultAds = result.findViewById<FrameLayout>(R.id.ads_container)
            assertTrue(AppDriver.settle(30000) { resultAds.childCount == 1 })
            assertEquals(shown, nativeAdResultShowCount)
            // Each result page is destroyed before the next tap.
            AppDriver.controller(result).pause().stop().destroy()
        }
    }
}
