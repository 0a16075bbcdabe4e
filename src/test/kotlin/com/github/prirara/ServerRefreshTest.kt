/*
 * Changes the backend's list while the server page is open, then taps refresh. The page must
 * redraw the two new servers and set serverNeedRefresh. After a resume, main must pick one of the
 * new servers and rebuild the profile with that server's host.
 */
package com.github.prirara

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.prirara.ad.adApp
import com.github.shadowsocks.Core
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerRefreshTest {
    @Test
    fun refreshRedrawsTheChangedListAndMainPicksFromIt() {
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", 9, 5, "US", "127.0.0.2"))
        val page = AppDriver.start(Intent(main, ServerActivity::class.java))
        // The backend is replaced after main was filled, so only the refresh can see the new list.
        val backend = AppDriver.backend(
            AppDriver.server("NL-Amsterdam", 9, 3, "NL", "127.0.0.3"),
            AppDriver.server("DE-Berlin", 9, 1, "DE", "127.0.0.4")
        )
        page.findViewById<ImageView>(R.id.iv_update_vpn).performClick()
        assertTrue(AppDriver.settle(30000) { ShadowToast.getTextOfLatestToast() == "Update server success" })
        val rows = page.findViewById<RecyclerView>(R.id.recycler_view)
        // A short settle lets the RecyclerView lay out the redrawn rows.
        AppDriver.settle(100)
        assertEquals(listOf("Amsterdam", "Berlin"), (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(R.id.textHostName).text.toString()
        })
        // The first row, which showed the US flag, has no flag for a country without one.
        assertNull(rows.getChildAt(0).findViewById<ImageView>(R.id.imageFlag).drawable)
        // The flag set by the refresh makes main pick again on its next resume.
        assertTrue(adApp.serverNeedRefresh)

        page.finish()
        // Pausing and resuming main is what makes it read the refreshed list.
        AppDriver.controller(main).pause().resume()
        AppDriver.settle(500)
        val picked = main.findViewById<TextView>(R.id.connectedserver).text.toString()
        assertTrue(picked in listOf("NL-Amsterdam", "DE-Berlin"))
        // The host is cut from the share code between @ and the next colon, and it must equal the
        // profile host.
        assertEquals(adApp.currentVpn!!.shareCode!!.split("@")[1].split(":")[0], Core.currentProfile!!.main.host)
        backend.close()
    }
}
