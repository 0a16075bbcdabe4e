/*
 * Binds NativeAdManager to the server-list native position, using its fallback unit list and
 * nativeAdServerId, with a single instance from get(). Unlike the home and result managers, it
 * does not expose the cached ad.
 */
package com.github.prirara.ad.manager

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.adValueServerNativeUnit
import com.github.prirara.ad.nativeAdServerId

class ServerNativeManager : NativeAdManager(AdsPositionEvent.ServerNativeEvent, adValueServerNativeUnit, { nativeAdServerId }) {
    fun cacheServerNativeAd(force: Boolean = false) = cacheNativeAd(force)

    fun displayServerNativeAd(activity: AppCompatActivity, container: FrameLayout) =
        displayNativeAd(activity, container)

    companion object {
        private var instance: ServerNativeManager? = null

        fun get(): ServerNativeManager {
            if (instance == null) {
                instance = ServerNativeManager()
            }
            return instance!!
        }
    }
}
