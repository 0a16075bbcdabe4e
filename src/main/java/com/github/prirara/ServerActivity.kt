/*
 * Shows the list of VPN servers in a vertical RecyclerView, filled from adApp.vpnInfoList, and
 * returns RESULT_OK to the caller when a row is tapped. If that list is empty, it starts a sync
 * first. After each resume it polls once a second to place a native ad in the top container,
 * stopping once ServerNativeManager reports the ad is showing. Both the back icon and system back
 * either finish at once or show loading and poll for an interstitial, limited by waitInterval. The
 * screen registers with EventBus in onCreate and unregisters in onDestroy, and a
 * BackInterstitialClose event finishes it.
 */
package com.github.prirara

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.prirara.ad.AdBaseActivity
import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.adApp
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.manager.BackInterManager
import com.github.prirara.ad.manager.ServerNativeManager
import com.github.prirara.ad.waitInterval
import com.github.prirara.adapter.VpnAdapter
import com.github.prirara.util.GridSpacingItemDecoration
import com.github.prirara.util.log
import com.github.prirara.util.syncFirebase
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

class ServerActivity : AdBaseActivity() {
    private lateinit var ivBack: ImageView
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: VpnAdapter
    /**
     * Holds the polling job started by loadNativeAd; it is cleared once the ad shows or in
     * onDestroy.
     */
    private var jobServerNative: Job? = null
    private lateinit var updateServer: ImageView
    /**
     * Also serves as a flag: the timeout handler posts the close event only while this is still
     * non-null, that is, when no interstitial was displayed.
     */
    var jobBackInter: Job? = null
    private lateinit var adsTopContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server)
        EventBus.getDefault().register(this)
        BackInterManager.get().cacheBackInterAd(adApp.isVpnConnected)
        log("ServerActivity onCreate")
        initView()
    }

    private fun initView() {
        ivBack = findViewById(R.id.iv_back)
        recycler = findViewById(R.id.recycler_view)
        updateServer = findViewById(R.id.iv_update_vpn)
        adsTopContainer = findViewById(R.id.ads_servers_container_top)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val spacing = GridSpacingItemDecoration.dip2px(5f, this)
        val itemDecoration =
            GridSpacingItemDecoration(this, LinearLayoutManager.VERTICAL, spacing, true)
        recycler.addItemDecoration(itemDecoration)
        adapter = VpnAdapter()
        recycler.setItemViewCacheSize(10)
        recycler.adapter = adapter
        initListener()

        // This runs after initListener, so the simulated tap reaches the refresh handler, which
        // shows loading, calls syncFirebase and then renders the list. A non-empty cached list is
        // rendered directly.
        if (adApp.vpnInfoList.isEmpty()) {
            updateServer.callOnClick()
        } else {
            showVpnList()
        }
    }

    private fun loadNativeAd() {
        jobServerNative = lifecycleScope.launch {
            // When isShowing becomes true, the job cancels itself, and the following delay then
            // throws cancellation, which ends the loop.
            while (isActive) {
                ServerNativeManager.get()
                    .displayServerNativeAd(this@ServerActivity, adsTopContainer)
                if (ServerNativeManager.get().isShowing) {
                    jobServerNative?.cancel()
                    jobServerNative = null
                }
                delay(1000)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // Waits 300 ms and then checks again that the screen is still RESUMED, so a pause
            // right after resume does not start caching and polling.
            delay(300)
            if (lifecycle.currentState != Lifecycle.State.RESUMED) return@launch
            ServerNativeManager.get().cacheServerNativeAd()
            loadNativeAd()
        }
    }

    fun showVpnList(){
        // An empty list only shows a toast and does not clear the adapter, so any rows already
        // shown stay.
        if(adApp.vpnInfoList.isNotEmpty()){
            adapter.refreshData(adApp.vpnInfoList)
        }else{
            Toast.makeText(this,"Please update server list",Toast.LENGTH_SHORT).show()
        }
    }

    private fun initListener(){
        adapter.onItemClickListener = object : OnItemClickListener {
            override fun onItemClick() {
                // The Intent carries no extras, so the caller learns only that a server was
                // picked.
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
        }
        ivBack.setOnClickListener {
            // When ads are blocked for the back interstitial position, the screen closes without
            // loading anything.
            if (checkAdsBlockState(AdsPositionEvent.BackInterstitialEvent.eventName)) {
                finish()
            } else {
                showLoading()
                BackInterManager.get().cacheBackInterAd()
                jobBackInter = lifecycleScope.launch {
                    // The first display attempt comes one second after the cache request, and
                    // later attempts follow once a second until waitInterval runs out.
                    delay(1000)
                    try {
                        // Poll until the interstitial is shown; on timeout, close the screen
                        withTimeout(waitInterval) {
                            while (jobBackInter!!.isActive) {
                                // A successful display cancels this job and clears the field,
                                // which stops the timeout handler from posting the close event.
                                if (BackInterManager.get().displayLoadingInterAd(this@ServerActivity)) {
                                    jobBackInter?.cancel()
                                    jobBackInter = null
                                }
                                delay(1000)
                            }
                        }
                    } catch (e: TimeoutCancellationException) {
                        // A timeout with the field still set means no interstitial was shown. The
                        // posted BackInterstitialClose reaches adsEvent on the main thread, which
                        // finishes the activity.
                        if (jobBackInter != null) {
                            EventBus.getDefault().post(AdsControlEvent.BackInterstitialClose)
                            jobBackInter?.cancel()
                            jobBackInter = null
                        }
                    }
                }
            }
        }
        updateServer.setOnClickListener {
            showLoading()
            Toast.makeText(this, "Updating, please wait", Toast.LENGTH_SHORT).show()
            syncFirebase {
                showVpnList()
                // The list is rendered again in every case, but ServerListUpdate is broadcast only
                // when adApp.serverNeedRefresh is set.
                if (adApp.serverNeedRefresh)EventBus.getDefault().post(AdsControlEvent.ServerListUpdate)
                dismissLoading()
                Toast.makeText(this, "Update server success", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs on the main thread for every AdsControlEvent, but only BackInterstitialClose has an
     * effect here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adsEvent(event: AdsControlEvent) {
        if (event == AdsControlEvent.BackInterstitialClose) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        jobServerNative?.cancel()
        jobServerNative = null
        adsTopContainer.removeAllViews()
        EventBus.getDefault().unregister(this)
        // If the native ad was showing on this screen, asks the manager to cache again, passing
        // true.
        if (ServerNativeManager.get().isShowing) {
            ServerNativeManager.get().cacheServerNativeAd(true)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // System back takes the same ad-gated path as the toolbar back icon.
        ivBack.callOnClick()
    }
}
