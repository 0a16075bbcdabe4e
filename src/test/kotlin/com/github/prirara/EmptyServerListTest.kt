package com.github.prirara

import android.view.View
import com.github.shadowsocks.bg.BaseService
import com.magic.vpn.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmptyServerListTest {
    @Test
    fun withNoServersMainOpensTheServerListInsteadOfConnecting() {
        val main = AppDriver.mainWith()
        assertNotNull(AppDriver.awaitStarted(ServerActivity::class.java, 1000))
        main.findViewById<View>(R.id.iv_vpn_connection).performClick()
        assertNotNull(AppDriver.awaitStarted(ServerActivity::class.java, 1000))
        assertEquals(BaseService.State.Idle, main.state)
    }
}
