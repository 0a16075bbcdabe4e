/*
 * Drives the service directly through Core. Starting with no profile stops the service and opens
 * the server list. After a data store change and a binder death, main must still track state, so a
 * later start shows Connected. Back from main goes to the home screen.
 */
package com.github.prirara

import android.content.Intent
import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicePlumbingTest {
    @Test
    fun emptyProfileStopOpensServerListRebindKeepsStatesAndBackGoesHome() {
        val main = AppDriver.mainWith(AppDriver.server("US-Chicago", AppDriver.vpnServer(0), 5, "US"))
        val profileId = Core.currentProfile!!.main.id

        // -1 matches no saved profile, so the start has nothing to run.
        Core.switchProfile(-1)
        Core.startService()
        assertNotNull(AppDriver.awaitStarted(ServerActivity::class.java, 30000))
        assertEquals(BaseService.State.Stopped, main.state)

        // A serviceMode change and a binder death both make main rebind, and states must still
        // reach it afterwards.
        main.onPreferenceDataStoreChanged(object : PreferenceDataStore() {}, "serviceMode")
        main.onBinderDied()
        Core.switchProfile(profileId)
        Core.startService()
        assertTrue(AppDriver.settle(30000) { main.state == BaseService.State.Connected })

        // Back from main starts the home screen instead of just closing.
        main.onBackPressed()
        assertTrue(AppDriver.nextStarted()!!.hasCategory(Intent.CATEGORY_HOME))
        Core.stopService()
    }
}
