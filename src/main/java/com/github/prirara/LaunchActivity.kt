/*
 * Splash screen that logs whether this is the first launch or a reopen. Once syncFirebase runs its
 * callback, it warms the home native, server native and back interstitial ad caches and starts a
 * 100 ms ticker. The screen leaves for MainActivity through closeActivity, which is reached either
 * when the ticker passes 100 ticks or when EventBus delivers AdsControlEvent.StartOpenAdClose.
 * isClosed makes only the first of these launch MainActivity. Registering on EventBus in onCreate
 * is paired with unregistering in onDestroy, where the ticker is also disposed.
 */
package com.github.prirara

import android.content.Intent
import android.os.Bundle
import com.github.prirara.ad.AdApplication
import com.github.prirara.ad.AdBaseActivity
import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.AppEventType
import com.github.prirara.ad.Events
import com.github.prirara.ad.adApp
import com.github.prirara.ad.adReqLog
import com.github.prirara.ad.firstOpen
import com.github.prirara.ad.manager.BackInterManager
import com.github.prirara.ad.manager.HomeNativeManager
import com.github.prirara.ad.manager.ServerNativeManager
import com.github.prirara.util.logEvent
import com.github.prirara.util.syncFirebase
import com.magic.vpn.plus.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LaunchActivity: AdBaseActivity() {
    /**
     * Set by closeActivity so that a later close request, from the ticker or from the event, does
     * nothing.
     */
    private var isClosed = false
    private var subscriptions: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        EventBus.getDefault().register(this)
        AdApplication.instance!!.initApp = true
        if (firstOpen) {
            // Clearing firstOpen before logging sends every later visit down the OpenApp/ReLaunch
            // branch.
            firstOpen = false
            logEvent(Events.LaunchApp.eventName)
            adReqLog(AppEventType.LaunchApp.name, AdsPositionEvent.FirstOpen.eventName )
        } else {
            logEvent(Events.OpenApp.eventName)
            adReqLog(AppEventType.ReLaunch.name, AdsPositionEvent.OpenApp.eventName )
        }
        syncFirebase {
            HomeNativeManager.get().cacheHomeNativeAd()
            ServerNativeManager.get().cacheServerNativeAd()
            BackInterManager.get().cacheBackInterAd()
        // The callback can run after the screen has already closed or started finishing; in that
        // case no ticker is started.
        if (!isClosed && !isFinishing) {
                subscriptions = Flowable.interval(0, 100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The interval emits 0, 1, 2 and so on every 100 ms, so this first
                            // holds at value 101, about 10.1 seconds after the ticker starts.
                            if (it > 100) {
                                subscriptions?.dispose()
                                closeActivity()
                            }
                        }, {

                        })
            }
        }
    }
    private fun closeActivity() {
        if (!isClosed && !isFinishing) {
            subscriptions?.dispose()
            isClosed = true
            adApp.isFirstOpen = false
            val intent = Intent(this, MainActivity::class.java).apply {
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // activities above it are removed.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
            finish()
        }
    }
    override fun onPause() {
        super.onPause()
        adApp.isFirstOpen = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adsEvent(event: AdsControlEvent) {
        if (event == AdsControlEvent.StartOpenAdClose) {
            closeActivity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions?.dispose()
        EventBus.getDefault().unregister(this)
    }
}
