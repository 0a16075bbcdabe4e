/*
 * With an empty server list, main opens the server list by itself, and that screen asks for an
 * update by toast. The connect button then opens the list again and leaves the service Idle.
 */
package com.github.prirara

import android.view.View
import com.github.shadowsocks.bg.BaseService
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmptyServerListTest {
    @Test
    fun withNoServersMainOpensTheServerListWhichAsksForAnUpdate() {
        val main = AppDriver.mainWith()
        // The list screen main asked for is actually started, so its toast can appear.
        AppDriver.start(AppDriver.awaitStarted(ServerActivity::class.java, 30000)!!)
        assertTrue(AppDriver.settle(30000) { ShadowToast.showedToast("Please update server list") })
        // A tap with no servers goes to the list instead of connecting.
        main.findViewById<View>(R.id.iv_vpn_connection).performClick()
        assertNotNull(AppDriver.awaitStarted(ServerActivity::class.java, 30000))
        assertEquals(BaseService.State.Idle, main.state)
    }
}
