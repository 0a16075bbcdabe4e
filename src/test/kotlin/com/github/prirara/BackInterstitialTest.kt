/*
 * Checks that back on the result screen finishes only after the back interstitial has shown and
 * closed. It also checks that, once the back show count is over its cap, back on the server screen
 * finishes at once.
 */
package com.github.prirara

import android.content.Intent
import com.github.prirara.ad.interstitialBackShowCount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackInterstitialTest {
    private fun open(type: Class<*>) = AppDriver.start(Intent(AppDriver.app, type).putExtra("status", 100))

    @Test
    fun backShowsTheInterstitialAndFinishesOnItsCloseOrAtOnceWhenBlocked() {
        val result = open(ResultActivity::class.java)
        AppDriver.settle(500)
        result.onBackPressed()
        assertFalse(result.isFinishing)
        // Closing the ad, not the back press, finishes the activity; settle allows up to 30 s of
        // looper time for it.
        assertTrue(AppDriver.settle(30000) { result.isFinishing })
        assertEquals(1, interstitialBackShowCount)

        // Eleven shows puts the back position over its cap, so no ad is waited for.
        interstitialBackShowCount = 11
        val servers = open(ServerActivity::class.java)
        servers.onBackPressed()
        assertTrue(servers.isFinishing)
    }
}
