package com.github.prirara

import android.content.Intent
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
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingScreenTest {
    @Test
    fun showsProgressAndTheOpenAdThenOpensMainAndIgnoresBack() {
        waitInterval = 8000
        val loading = AppDriver.start(Intent(AppDriver.app, LoadingActivity::class.java))
        assertEquals(80, loading.findViewById<SeekBar>(R.id.seek_bar).max)
        loading.onBackPressed()
        assertFalse(loading.isFinishing)
        assertNotNull(AppDriver.awaitStarted(MainActivity::class.java, 20000))
        assertEquals(1, openAdShowCount)
        assertTrue(loading.isFinishing)
    }
}
