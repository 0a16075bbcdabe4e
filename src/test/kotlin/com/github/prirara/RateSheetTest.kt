/*
 * Opens disconnected result pages to bring up the rating bottom sheet. Five stars opens the store
 * page when in-app review fails, and two stars closes the sheet with a thank-you toast. Both set
 * rated, and a page opened once rated shows no new dialog.
 */
package com.github.prirara

import android.content.Intent
import com.github.prirara.ad.rated
import com.github.prirara.view.RatingBar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RateSheetTest {
    /**
     * Status 200 is the disconnected result page, which offers the sheet in this test.
     */
    private fun disconnectedPage() =
        AppDriver.start(Intent(AppDriver.app, ResultActivity::class.java).putExtra("status", 200))

    /**
     * Waits until the latest dialog is a showing BottomSheetDialog, then returns it.
     */
    private fun sheet(): BottomSheetDialog {
        assertTrue(AppDriver.settle(30000) { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true })
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /**
     * Star n is child n - 1 of the rating bar, so 5 taps the fifth child.
     */
    private fun rate(sheet: BottomSheetDialog, stars: Int) =
        sheet.findViewById<RatingBar>(R.id.rate_bar)!!.getChildAt(stars - 1).performClick()

    @Test
    fun highRatingWithoutInAppReviewOpensTheStorePageLowRatingThanksAndRatedPagesAskNoMore() {
        disconnectedPage()
        val high = sheet()
        rate(high, 5)
        // No store app here, so the in-app review flow fails and the store page is opened.
        val store = AppDriver.awaitStarted(30000) { it.action == Intent.ACTION_VIEW }!!
        assertEquals("market://details?id=com.magic.vpn.plus", store.dataString)
        assertTrue(AppDriver.settle(30000) { !high.isShowing })
        assertTrue(rated)

        // Clearing rated lets the next page show the sheet again.
        rated = false
        disconnectedPage()
        val low = sheet()
        rate(low, 2)
        assertFalse(low.isShowing)
        assertEquals("Thanks for sharing!", ShadowToast.getTextOfLatestToast())
        assertTrue(rated)

        // Counts dialogs shown so far, and a third page opened with rated true must add none
        // within 5 s.
        val shown = ShadowDialog.getShownDialogs().size
        disconnectedPage()
        AppDriver.settle(5000)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
