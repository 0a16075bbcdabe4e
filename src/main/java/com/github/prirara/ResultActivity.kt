/*
 * Shows the outcome of a connection attempt, chosen from an int extra, and ties the screen to ad
 * display and a rating prompt. Leaving the screen, by the back icon or the system back key, runs
 * one click handler. That handler either finishes at once, or polls BackInterManager every second
 * until an interstitial shows or the waitInterval timeout posts BackInterstitialClose, which the
 * EventBus subscriber turns into finish(). On resume a native ad is shown from cache or polled
 * for, and after a disconnect a rating sheet appears until rated is set. onDestroy unregisters
 * from EventBus and cancels both polling jobs.
 */
package com.github.prirara

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.github.prirara.ad.AdBaseActivity
import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.manager.BackInterManager
import com.github.prirara.ad.manager.ResultNativeManager
import com.github.prirara.ad.rated
import com.github.prirara.ad.waitInterval
import com.github.prirara.util.rateMarket
import com.github.prirara.util.toast
import com.github.prirara.view.RatingBar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.review.ReviewManagerFactory
import com.magic.vpn.plus.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ResultActivity : AdBaseActivity() {
    companion object {
        const val INTENT_STATUS = "status"
        const val STATUS_CONNECTED = 100
        const val STATUS_DISCONNECTED = 200
    }

    private lateinit var ads_container: FrameLayout

    private lateinit var ic_connect: ImageView
    private lateinit var connect_info: TextView
    private lateinit var tv_status_title: TextView
    private lateinit var img_back: ImageView

    private var jobResultNative: Job? = null
    /**
     * The coroutine also reads this field as its own loop condition, so clearing it stops the loop
     * at the next check.
     */
    var jobResultInter: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        EventBus.getDefault().register(this)
        initUI()
    }

    private fun initUI() {
        ads_container = findViewById(R.id.ads_container)

        ic_connect = findViewById(R.id.ic_connect)
        connect_info = findViewById(R.id.connect_info)
        tv_status_title = findViewById(R.id.tv_status_title)

        img_back = findViewById(R.id.iv_back)
        img_back.setOnClickListener {
            // When checkAdsBlockState returns true, no interstitial is tried and the screen closes
            // right away.
            if (checkAdsBlockState(AdsPositionEvent.BackInterstitialEvent.eventName)) {
                finish()
            } else {
                showLoading()
                // Poll for the back interstitial until shown or the wait interval expires
                jobResultInter = lifecycleScope.launch {
                    // The first attempt comes one second after showLoading(), and each later
                    // attempt is also one second apart.
                    delay(1_000)
                    try {
                        withTimeout(waitInterval) {
                            while (jobResultInter != null && jobResultInter!!.isActive) {
                                val result = BackInterManager
                                    .get()
                                    .displayLoadingInterAd(this@ResultActivity)
                                if (result) {
                                    // After a successful display the job cancels itself, so the
                                    // next delay throws and the coroutine ends without posting the
                                    // close event.
                                    jobResultInter?.cancel()
                                    jobResultInter = null
                                }
                                delay(1_000)
                            }
                        }
                    } catch (e: TimeoutCancellationException) {
                        // This is reached only when waitInterval passes with no ad shown; the
                        // posted event makes adsEvent call finish().
                        if (jobResultInter != null) {
                            EventBus.getDefault().post(AdsControlEvent.BackInterstitialClose)
                            jobResultInter?.cancel()
                            jobResultInter = null
                        }
                    }
                }
            }
        }

        findViewById<View>(R.id.share).setOnClickListener {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            val shareBody =
                getString(R.string.share_prompt) + " \nhttps://play.google.com/store/apps/details?id=" + packageName
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)))
        }
        // Starts caching the back interstitial during setup, before any back press polls for it.
        BackInterManager.get().cacheBackInterAd()
        // A missing extra counts as connected; any other value matches neither branch and keeps
        // the layout's default icon and texts.
        when (intent.getIntExtra(INTENT_STATUS, STATUS_CONNECTED)) {
            STATUS_CONNECTED -> {
                ic_connect.setImageResource(R.drawable.ic_connected)
                connect_info.text = getString(R.string.connect_success)
                tv_status_title.setText(R.string.success)
            }
            STATUS_DISCONNECTED -> {
                tv_status_title.setText(R.string.failure)
                ic_connect.setImageResource(R.drawable.ic_no_connected)
                connect_info.text = getString(R.string.connect_failure)
            }
        }
    }

    /**
     * Runs on the main thread and ignores every AdsControlEvent other than BackInterstitialClose,
     * which the back handler's timeout posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adsEvent(event: AdsControlEvent) {
        if (event == AdsControlEvent.BackInterstitialClose) {
            finish()
        }
    }

    private fun loadNativeAd() {
        // Only one native poll runs at a time, so a repeat call while one is active does nothing.
        if (jobResultNative?.isActive == true) {
            return
        }
        // launchWhenResumed suspends this loop while the activity is paused, so display attempts
        // happen only when resumed.
        jobResultNative = lifecycleScope.launchWhenResumed {
            while (isActive) {
                val result = ResultNativeManager
                    .get()
                    .displayResultNativeAd(this@ResultActivity, ads_container)
                // On success the job cancels itself, and the following delay then ends the
                // coroutine.
                if (result) {
                    jobResultNative?.cancel()
                    jobResultNative = null
                }
                delay(1_000)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume shows a cached native ad if one exists and none is already showing;
        // otherwise it starts caching and polling.
        lifecycleScope.launchWhenResumed {
            if (!ResultNativeManager.get().isShowing) {
                if (ResultNativeManager.get().resultNativeAd != null) {
                    ResultNativeManager
                        .get()
                        .displayResultNativeAd(this@ResultActivity, ads_container)
                } else {
                    ResultNativeManager.get().cacheResultNativeAd()
                    loadNativeAd()
                }
            }
            delay(300)
            val isDisconnected =
                intent.getIntExtra(INTENT_STATUS, STATUS_CONNECTED) == STATUS_DISCONNECTED
            // The sheet appears only after a failed connection and only while rated is false, so
            // later resumes skip it once the user has rated.
            if (isDisconnected && !rated) {
                showRateSheet()
            }
        }
    }

    private fun showRateSheet() {
        val manager = ReviewManagerFactory.create(this@ResultActivity)

        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialogStyle)
        dialog.setContentView(R.layout.rate_lay)

        dialog.findViewById<RatingBar>(R.id.rate_bar)?.let {
            it.setOnRatingChangeListener { rate ->

                if (rate > 3.0f) {
                    val request = manager.requestReviewFlow()
                    request.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // We got the ReviewInfo object
                            val reviewInfo = task.result
                            reviewInfo?.let { info ->
                                val flow = manager.launchReviewFlow(this@ResultActivity, info)
                                // The toast and dismissal run when the review flow completes,
                                // whatever its outcome.
                                flow.addOnCompleteListener {
                                    toast("Thanks for sharing!")
                                    dialog.dismiss()
                                }
                            }
                        } else {
                            // In-app review unavailable, fall back to the store page
                            rateMarket()
                            dialog.dismiss()
                        }
                    }
                } else {
                    toast("Thanks for sharing!")
                    dialog.dismiss()
                }

                // This is set for any rating, high or low, before the async review request
                // finishes.
                rated = true
            }
        }

        dialog.show()
    }

    override fun onBackPressed() {
        // System back reuses the back icon's handler, so both take the same interstitial path.
        img_back.callOnClick()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Removing the views detaches any native ad shown in the container.
        ads_container.removeAllViews()

        jobResultInter?.cancel()
        jobResultInter = null
        jobResultNative?.cancel()
        jobResultNative = null

        // If a native ad is still marked as showing, cacheResultNativeAd(true) is called as the
        // screen is destroyed.
        if (ResultNativeManager.get().isShowing) {
            ResultNativeManager.get().cacheResultNativeAd(true)
        }
    }
}
