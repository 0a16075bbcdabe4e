/*
 * Opens the result page with each status and checks its icon and two texts. It then taps share and
 * unpacks the chooser to a SEND intent. That text must start with the share prompt and end with
 * the app's store link.
 */
package com.github.prirara

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.github.prirara.ad.rated
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultPageTest {
    private fun page(status: Int) =
        AppDriver.start(Intent(AppDriver.app, ResultActivity::class.java).putExtra("status", status))

    @Test
    fun statusPaintsIconAndTextsAndShareOpensAChooser() {
        // rated true keeps the rating sheet from opening over the pages.
        rated = true
        // 200 paints the failure icon and texts, and 100 the success ones.
        for ((status, icon, texts) in listOf(
            Triple(200, R.drawable.ic_no_connected, listOf(R.string.failure, R.string.connect_failure)),
            Triple(100, R.drawable.ic_connected, listOf(R.string.success, R.string.connect_success))
        )) {
            val result = page(status)
            assertEquals(icon, shadowOf(result.findViewById<ImageView>(R.id.ic_connect).drawable).createdFromResId)
            // The title and info texts are compared, in that order, with the two strings for the
            // status.
            assertEquals(texts.map { result.getString(it) }, listOf(R.id.tv_status_title, R.id.connect_info).map {
                result.findViewById<TextView>(it).text.toString()
            })
        }
        val result = page(100)
        result.findViewById<android.view.View>(R.id.share).performClick()
        // Share starts a chooser that wraps the SEND intent in EXTRA_INTENT.
        val chooser = AppDriver.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(result.getString(R.string.share_prompt)))
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.magic.vpn.plus"))
    }
}
