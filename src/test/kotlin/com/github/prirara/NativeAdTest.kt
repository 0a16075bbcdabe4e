package com.github.prirara

import android.widget.Button
import android.widget.FrameLayout
import com.github.prirara.ad.nativeAdHomeClickedCount
import com.github.prirara.ad.nativeAdHomeShowCount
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
    fun homeNativeAdIsShownInMainsContainerAndCounted() {
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", 9, 5, "US"))
        val container = main.findViewById<FrameLayout>(R.id.ads_container)
        assertTrue(AppDriver.settle(30000) { container.childCount == 1 })
        val ad = container.getChildAt(0) as NativeAdView
        assertEquals(1, nativeAdHomeShowCount)
        ad.findViewById<Button>(R.id.ad_call_to_action).performClick()
        assertEquals(1, nativeAdHomeClickedCount)
    }
}
