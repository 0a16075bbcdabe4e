/*
 * Binds NativeAdManager to the result-screen native position, using its fallback unit list and
 * nativeAdResultId. A single instance is handed out by get(), and resultNativeAd lets callers see
 * whether an ad is cached before they display it.
 */
package com.github.prirara.ad.manager

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.adValueResultNativeUnit
import com.github.prirara.ad.nativeAdResultId

class ResultNativeManager : NativeAdManager(AdsPositionEvent.ResultNativeEvent, adValueResultNativeUnit, { nativeAdResultId }) {
    val resultNativeAd get() = nativeAd

    fun cacheResultNativeAd(force: Boolean = false) = cacheNativeAd(force)

    fun displayResultNativeAd(activity: AppCompatActivity, container: FrameLayout) =
        displayNativeAd(activity, container)

    companion object {
        private var instance: ResultNativeManager? = null

        fun get(): ResultNativeManager {
            if (instance == null) {
                instance = ResultNativeManager()
            }
            return instance!!
        }
    }
}
