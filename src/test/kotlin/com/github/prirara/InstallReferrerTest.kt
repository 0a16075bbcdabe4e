/*
 * Registers a fake store package in the Robolectric package manager, whose install referrer
 * service answers with the field referrer. It then checks that getInstallReferrer stores each
 * answer in referrerString. isPayUser must be false for the organic referrer and true for the
 * gclid one, which also logs a PayUser event.
 */
package com.github.prirara

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.github.prirara.ad.referrerString
import com.github.prirara.util.getInstallReferrer
import com.github.prirara.util.isPayUser
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    /**
     * Read on every request to the bound service, so changing it between calls changes the answer.
     */
    private var referrer = ""

    /** A store app whose install referrer service answers with `referrer`. */
    private fun installStore() {
        val app = AppDriver.app
        val store = "com.android.vending"
        // The component that the referrer client binds to inside the store package.
        val service = ComponentName(store, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store
            versionCode = 90000000
            applicationInfo = ApplicationInfo().apply { packageName = store }
        })
        // Registers the bind intent so it resolves to a service in the store package.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = store; name = service.className } }
        )
        // Binding to that component hands back this binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            // c answers each request with a Bundle holding the current referrer under
            // install_referrer.
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        })
    }

    @Test
    fun referrerIsKeptAndDecidesThePayUserState() {
        installStore()
        referrer = "utm_source=google-play&utm_medium=organic"
        // The answer arrives asynchronously, hence the wait on referrerString before checking
        // isPayUser.
        getInstallReferrer()
        assertTrue(AppDriver.settle(30000) { referrerString == referrer })
        assertFalse(isPayUser())

        referrer = "utm_source=google&gclid=abc123"
        getInstallReferrer()
        assertTrue(AppDriver.settle(30000) { referrerString == referrer })
        // A referrer carrying gclid is what makes this user a pay user.
        assertTrue(isPayUser())
        assertTrue("PayUser" in FirebaseAnalytics.getInstance(AppDriver.app).events)
    }
}
