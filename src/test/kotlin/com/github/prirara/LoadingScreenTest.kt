package com.github.prirara

import android.widget.SeekBar
import com.github.prirara.ad.openAdShowCount
import com.github.prirara.ad.waitInterval
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingScreenTest {
    @Test
    fun showsProgressAndTheOpenAdThenOpensMainAndIgnoresBack() {
        waitInterval = 8000
        // Back is pressed before resume: once resumed, a slow machine may show the ad and finish
        // before the test gets to press it.
        val controller = Robolectric.buildActivity(LoadingActivity::class.java).create()
        val loading = controller.get()
        loading.onBackPressed()
        assertFalse(loading.isFinishing)
        controller.start().postCreate(null).resume().visible()
        val seekBar = loading.findViewById<SeekBar>(R.id.seek_bar)
        assertEquals(80, seekBar.max)
        assertNotNull(AppDriver.awaitStarted(MainActivity::class.java, 60000))
        assertEquals(1, openAdShowCount)
        assertTrue(loading.isFinishing)
        // The bar stops with the screen.
        controller.pause().stop().destroy()
        val progress = seekBar.progress
        assertFalse(AppDriver.settle(5000) { seekBar.progress != progress })
    }
}
