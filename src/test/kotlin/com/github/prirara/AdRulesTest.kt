/*
 * Tests the per-position and global show and click caps, and the daily reset, by setting the ad
 * counters directly and reading checkAdsBlockState.
 */
package com.github.prirara

import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.addClickedCount
import com.github.prirara.ad.addShowCount
import com.github.prirara.ad.adShowCurrentDate
import com.github.prirara.ad.allAdClickedCount
import com.github.prirara.ad.allAdShowCount
import com.github.prirara.ad.checkAdCurrentDate
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.foreverBlock
import com.github.prirara.ad.interstitialAdHomeShowCount
import com.github.prirara.ad.nativeAdHomeClickedCount
import com.github.prirara.ad.nativeAdHomeShowCount
import com.github.prirara.ad.nativeAdServerShowCount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    private val home = AdsPositionEvent.HomeNativeEvent.eventName
    private val server = AdsPositionEvent.ServerNativeEvent.eventName
    private val homeInter = AdsPositionEvent.HomeInterstitialEvent.eventName

    @Test
    fun positionCapsBlockOnlyThatPositionAndGlobalCapsBlockAll() {
        // Ten home shows are still allowed; the eleventh blocks home but leaves the server
        // position open.
        repeat(10) { addShowCount(home) }
        assertEquals(10, nativeAdHomeShowCount)
        assertFalse(checkAdsBlockState(home))
        addShowCount(home)
        assertTrue(checkAdsBlockState(home))
        assertFalse(checkAdsBlockState(server))

        nativeAdHomeShowCount = 0
        // Four clicks block home even with its show count back at zero, and clearing the click
        // count unblocks it.
        repeat(4) { addClickedCount(home) }
        assertTrue(checkAdsBlockState(home))
        nativeAdHomeClickedCount = 0
        assertFalse(checkAdsBlockState(home))

        // For the home interstitial, 20 shows pass and 21 block.
        interstitialAdHomeShowCount = 20
        assertFalse(checkAdsBlockState(homeInter))
        interstitialAdHomeShowCount = 21
        assertTrue(checkAdsBlockState(homeInter))

        // Over a global limit, either 51 shows or 11 clicks, every position is blocked, including
        // a name that matches none.
        allAdShowCount = 51
        assertTrue(checkAdsBlockState(server))
        assertTrue(checkAdsBlockState("Unknown Position"))
        allAdShowCount = 0
        allAdClickedCount = 11
        assertTrue(checkAdsBlockState(server))
    }

    @Test
    fun aNewDayResetsCountsAndTheForeverBlockKeepsTheClickTotal() {
        // A second call on the same day keeps the counts, so the server show count is still 1.
        checkAdCurrentDate()
        addShowCount(server)
        // A click on an unlisted position still adds to the all-positions click count.
        addClickedCount("Unknown Position")
        checkAdCurrentDate()
        assertEquals(1, nativeAdServerShowCount)

        // Moving the stored date back starts a new day and clears the show counts, while the
        // all-positions click count survives this reset.
        adShowCurrentDate = "2000-01-01"
        checkAdCurrentDate()
        assertEquals(0, nativeAdServerShowCount)
        assertEquals(0, allAdShowCount)
        assertEquals(1, allAdClickedCount)

        // Once foreverBlock is false, the next new day clears the click total too.
        foreverBlock = false
        adShowCurrentDate = "2000-01-01"
        checkAdCurrentDate()
        assertEquals(0, allAdClickedCount)
    }
}
