/*
 * Binds NativeAdManager's shared load, cache and show logic to the home native position, using its
 * fallback unit list and nativeAdHomeId. homeNativeAd lets callers check whether an ad is cached
 * before they display it.
 */
package com.github.prirara.ad.manager

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.adValueHomeNativeUnit
import com.github.prirara.ad.nativeAdHomeId

class HomeNativeManager : NativeAdManager(AdsPositionEvent.HomeNativeEvent, adValueHomeNativeUnit, { nativeAdHomeId }) {
    val homeNativeAd get() = nativeAd

    fun cacheHomeNativeAd(force: Boolean = false) = cacheNativeAd(force)

    fun displayHomeNativeAd(activity: AppCompatActivity, container: FrameLayout) =
        displayNativeAd(activity, container)

    companion object {
        private var instance: HomeNativeManager? = null

        // The first call creates the instance, and every later call returns that same one.
        fun get(): HomeNativeManager {
            if (instance == null) {
                instance = HomeNativeManager()
            }
            return instance!!
        }
    }
}
