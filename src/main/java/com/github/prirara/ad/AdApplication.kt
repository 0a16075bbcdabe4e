/*
 * Application subclass that keeps a static handle to itself and holds app-wide mutable state such
 * as the chosen server, the connection flag, the server list and launch flags. onCreate sets
 * instance first, then sets up per-process WebView storage, MMKV and Firebase, runs the helper
 * calls, and finally registers lifecycle callbacks, starts the Mobile Ads SDK and requests the
 * install referrer.
 */
package com.github.prirara.ad

import android.app.Application
import android.os.Build
import android.webkit.WebView
import com.github.prirara.entity.VpnInfoEntity
import com.github.prirara.util.getInstallReferrer
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.tencent.mmkv.MMKV

open class AdApplication : Application() {

      companion object {
            var instance: AdApplication? = null
      }
      var currentVpn: VpnInfoEntity? = null

      var isVpnConnected = false

      var initApp = false

      var launchState = false

      var launchTime = 0L

      var vpnInfoList = ArrayList<VpnInfoEntity>()

      var currentProfileId = -1L

      var isFirstOpen = true

      var serverNeedRefresh = true

      var launchShow = true

      var verLayout = true

      override fun onCreate() {
            super.onCreate()
            instance = this
            // From API 28, processes that use WebView need distinct data directories, so each
            // non-main process gets a suffix named after itself.
            if (Build.VERSION.SDK_INT >= 28) {
                  val processName = getProcessName()
                  if (packageName != processName) WebView.setDataDirectorySuffix(processName)
            }
            // MMKV must be initialized before it is used, so this call comes ahead of the helper
            // calls below.
            MMKV.initialize(this)
            FirebaseApp.initializeApp(this)
            initInfo()
            defaultServer()
            getLocalNetInfo()
            registerActivityLifecycleCallbacks(MagicLifecycle())
            MobileAds.initialize(this) {}
            getInstallReferrer()
      }

      /**
       * Records the install time only while it is still 0, so later launches keep the first value.
       */
      private fun initInfo() {
            if (userInstallTime == 0L) userInstallTime = System.currentTimeMillis()
      }
}
