/*
 * Opens the server page from main for a result and checks each row's country, city, address, flag,
 * speed icon and colour. It then taps the second row and hands the page's result back to main,
 * which must connect to the tapped server.
 */
package com.github.prirara

import android.app.Activity
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.prirara.ad.adApp
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerPageTest {
    @Test
    fun rowsShowTheServersAndATapConnectsMainToTheTappedOne() {
        val port = AppDriver.vpnServer(64 * 1024)
        val main = AppDriver.mainWith(
            AppDriver.server("US-Chicago", port, 5, "US", "127.0.0.2"),
            AppDriver.server("JP-Tokyo", port, 1, "JP", "127.0.0.3")
        )
        // The first server is made current, so its row is the highlighted one.
        adApp.currentVpn = adApp.vpnInfoList[0]
        main.findViewById<ImageView>(R.id.iv_select_vpn).performClick()
        // Taken as a request so its result can be fed back to main below.
        val request = shadowOf(main).nextStartedActivityForResult
        val page = AppDriver.start(request.intent)
        val rows = page.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, rows.childCount)
        fun row(i: Int) = rows.getChildAt(i)
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id)
        fun icon(i: Int, id: Int) = shadowOf(row(i).findViewById<ImageView>(id).drawable).createdFromResId
        // A name such as US-Chicago is split at the hyphen into the country and city shown.
        assertEquals(listOf("US", "Chicago", "127.0.0.2"), listOf(R.id.textCity, R.id.textHostName, R.id.textIP).map { text(0, it).text.toString() })
        assertEquals("Tokyo", text(1, R.id.textHostName).text.toString())
        assertEquals(R.drawable.cnt_unitedstates, icon(0, R.id.imageFlag))
        assertEquals(R.drawable.cnt_japan, icon(1, R.id.imageFlag))
        // Weight 5 shows the fast icon, and weight 1 the slow one.
        assertEquals(R.drawable.ic_connect_excellent_fast, icon(0, R.id.imageExcellent))
        assertEquals(R.drawable.ic_connect_excellent_slow, icon(1, R.id.imageExcellent))
        // The current server's row is green, and the others are white.
        assertEquals(Color.parseColor("#48ef03"), text(0, R.id.textCity).currentTextColor)
        assertEquals(Color.WHITE, text(1, R.id.textCity).currentTextColor)

        row(1).performClick()
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // The page's result is delivered to main by hand through its shadow.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(page).resultIntent)
        assertTrue(AppDriver.settle(30000) { main.state == BaseService.State.Connected })
        // The profile host now comes from the tapped server.
        assertEquals("127.0.0.3", Core.currentProfile!!.main.host)
        assertEquals("JP-Tokyo", adApp.currentVpn!!.name)
        // Stops the service this connect started.
        Core.stopService()
    }
}
