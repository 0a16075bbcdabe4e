/*
 * Loading screen that logs first launch versus reopen, spins a loading icon and fills a seek bar
 * while it waits to show an ad. On each resume it restarts the bar ticker and, unless one is still
 * active, launches a coroutine. That coroutine caches an ad chosen by checkAdsBlockState, polls
 * displayStartOpenAd once a second until waitInterval runs out, then tries the home interstitial
 * or leaves. Leaving always goes through closeActivity. It is reached on the timeout, on
 * StartOpenAdClose, or on HomeInterstitialClose when this screen is the interstitial's
 * showActivity. The back button is ignored.
 */
package com.github.prirara

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import com.github.prirara.ad.AdBaseActivity
import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.AppEventType
import com.github.prirara.ad.Events
import com.github.prirara.ad.adApp
import com.github.prirara.ad.adReqLog
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.firstOpen
import com.github.prirara.ad.manager.HomeInterManager
import com.github.prirara.ad.manager.HomeNativeManager
import com.github.prirara.ad.manager.ServerNativeManager
import com.github.prirara.ad.manager.StartOpenManager
import com.github.prirara.ad.waitInterval
import com.github.prirara.util.checkScreenDensity
import com.github.prirara.util.log
import com.github.prirara.util.logEvent
import com.github.prirara.util.syncFirebase
import com.magic.vpn.plus.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoadingActivity : AdBaseActivity() {
    /**
     * Guards closeActivity so MainActivity is started and finish called at most once.
     */
    private var isClosed = false
    private lateinit var seekBar: SeekBar
    /**
     * Holds the polling coroutine; it is set to null once an ad is shown or the screen closes, and
     * both the polling loop and the timeout handler test this to decide whether to keep going.
     */
    var jobLoading: Job? = null
    private lateinit var loadingCycle: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        adApp.verLayout = checkScreenDensity(this)
        EventBus.getDefault().register(this)
        if (firstOpen) {
            firstOpen = false
            logEvent(Events.LaunchApp.eventName)
            adReqLog(AppEventType.LaunchApp.name, AdsPositionEvent.FirstOpen.eventName )
        } else {
            logEvent(Events.OpenApp.eventName)
            adReqLog(AppEventType.ReLaunch.name, AdsPositionEvent.OpenApp.eventName )
        }
        // Sync runs when launchState is false or when more than 3 × 60 × 1000 = 180000 ms (three
        // minutes) have passed since launchTime.
        if (!adApp.launchState || System.currentTimeMillis() - adApp.launchTime > 3 * 60 * 1000) {
            syncFirebase { }
        }
        loadingCycle = findViewById(R.id.loading_cycle)
        val loadingRotate = AnimationUtils.loadAnimation(this, R.anim.loading_rotate)
        loadingRotate.interpolator = LinearInterpolator()
        loadingCycle.startAnimation(loadingRotate)
        seekBar = findViewById(R.id.seek_bar)
        HomeNativeManager.get().cacheHomeNativeAd()
        ServerNativeManager.get().cacheServerNativeAd()
        // When checkAdsBlockState holds for both the start-open and home-interstitial positions, a
        // fallback posts StartOpenAdClose after 3000 ms if launchShow is set, or 1000 ms
        // otherwise. adsEvent then closes the screen.
        if (checkAdsBlockState(AdsPositionEvent.StartOpenEvent.eventName) &&
            checkAdsBlockState(AdsPositionEvent.HomeInterstitialEvent.eventName)) {
            lifecycleScope.launch {
                delay(if (adApp.launchShow) 3000 else 1000)
                adApp.launchShow = false
                EventBus.getDefault().post(AdsControlEvent.StartOpenAdClose)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adsEvent(event: AdsControlEvent) {
        if (event == AdsControlEvent.StartOpenAdClose) {
            closeActivity()
        } else if (event == AdsControlEvent.HomeInterstitialClose
                && HomeInterManager.get().showActivity == this) {
            closeActivity()
        }
    }

    override fun onResume() {
        super.onResume()
        setCountTime()
        // The loop started on an earlier resume goes on (it only pauses with the screen), so no
        // second one is started beside it.
        if (jobLoading?.isActive == true) return
        // launchWhenResumed suspends the block while the screen is paused and resumes it
        // afterwards, so the timeout keeps counting across a pause.
        jobLoading = lifecycleScope.launchWhenResumed {
            // When checkAdsBlockState holds for start-open, this screen is registered as the
            // interstitial's host and the interstitial is cached; otherwise the start-open ad is
            // cached.
            if (checkAdsBlockState(AdsPositionEvent.StartOpenEvent.eventName)) {
                HomeInterManager.get().showActivity = this@LoadingActivity
                HomeInterManager.get().cacheHomeInterAd()
            } else {
                StartOpenManager.get().cacheStartOpenAd()
            }
            try {
                withTimeout(waitInterval) {
                    // First attempt after one second, then once a second. A successful display
                    // cancels this job, which ends the loop at the next delay; the screen then
                    // waits for StartOpenAdClose.
                    delay(1000)
                    while (jobLoading?.isActive == true) {
                        if(StartOpenManager.get().displayStartOpenAd(this@LoadingActivity)) {
                            jobLoading?.cancel()
                            jobLoading = null
                        }
                        delay(1000)
                    }
                }
            } catch (e : TimeoutCancellationException) {
                HomeInterManager.get().actVisibleState = true
                if (HomeInterManager.get().displayHomeInterAd(this@LoadingActivity)) {
                    jobLoading?.cancel()
                    jobLoading = null
                } else if (jobLoading != null) {
                    closeActivity()
                    jobLoading?.cancel()
                    jobLoading = null
                }
            }
        }
    }
    private var subscriptions: Disposable? = null
    private fun setCountTime() {
        // One step per 100 ms tick fills the bar exactly at waitInterval; for example, 10000 ms
        // gives max 100, full after 100 ticks. Each resume restarts the count at 0.
        seekBar.max = waitInterval.toInt()/ 100
        subscriptions = Flowable.interval(0, 100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    seekBar.progress = it.toInt()
                }, {
                })
    }
    override fun onPause() {
        super.onPause()
        // The bar's ticker is started again by the next onResume.
        subscriptions?.dispose()
    }

    // 给后台等待广告关闭后去关闭页面使用
    private fun closeActivity() {
        if (!isClosed && !isFinishing) {
            isClosed = true
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
            log("LoadingActivity closeActivity")
        }
    }
    /**
     * Left empty so the back button cannot leave the loading screen.
     */
    override fun onBackPressed() {
    }
    override fun onDestroy() {
        // The job is cancelled before super so no ad attempt runs against a destroyed screen.
        jobLoading?.cancel()
        jobLoading = null
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
