/*
 * Base activity that resets daily ad counters and fetches local network info when the screen is
 * created, tracks whether it is in the foreground, and manages one lazily created loading dialog.
 * Subclasses call showLoading and dismissLoading; onDestroy dismisses the dialog and drops the
 * references.
 */
package com.github.prirara.ad

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.github.prirara.LoadingDialog
import com.google.android.gms.ads.interstitial.InterstitialAd

open class AdBaseActivity : AppCompatActivity() {

      var visibleState = false

      private var stopTry = false

      private var mInterstitialAd: InterstitialAd? = null

      private var loadingDialog: LoadingDialog? = null

      override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Resets the daily ad counters whenever the date has changed, so each created screen
            // checks ads against today's counts.
            checkAdCurrentDate()
            if (localInfo.isNullOrEmpty()) getLocalNetInfo()
      }

      override fun onResume() {
            super.onResume()
            // visibleState is true only between onResume and onPause, letting other code tell
            // whether this screen is in the foreground.
            visibleState = true
            stopTry = true
      }

      override fun onPause() {
            super.onPause()
            visibleState = false
      }

      override fun onDestroy() {
            super.onDestroy()
            mInterstitialAd = null
            // Dismissing here keeps the dialog window from outliving the destroyed activity.
            loadingDialog?.dismiss()
            loadingDialog = null
      }

      /**
       * The first call creates and shows the dialog; later calls show the same instance again.
       */
      fun showLoading() {
            if (loadingDialog == null) {
                  loadingDialog = LoadingDialog(this)
                  loadingDialog?.show()
            } else {
                  loadingDialog!!.show()
            }
      }

      protected fun dismissLoading() {
            loadingDialog?.dismiss()
      }
}
