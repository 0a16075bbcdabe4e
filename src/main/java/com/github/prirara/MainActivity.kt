/*
 * Home screen of a VPN client: it binds to the Shadowsocks service, shows the service state, and
 * runs connect and disconnect together with interstitial and native ad flows. A tap on the toggle
 * goes to toggle(), which either asks for VPN permission through the connect launcher or marks
 * DISCONNECT and waits for the home interstitial. Service states arrive through stateChanged into
 * vpnStateChanged; on Connected the screen waits until received traffic passes a threshold before
 * loading ads. The stop path and a successful connect finish when a close event reaches adsEvent,
 * which opens ResultActivity and, when disconnecting, stops the service. Shared flags such as
 * connectStatus, checkServer, checkResult, jumped and initFirst decide which steps run and keep
 * them from repeating.
 */
package com.github.prirara

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import com.github.prirara.ad.AdBaseActivity
import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.AdsPositionEvent
import com.github.prirara.ad.AppEventType
import com.github.prirara.ad.Events
import com.github.prirara.ad.adApp
import com.github.prirara.ad.adReqLog
import com.github.prirara.ad.checkAdsBlockState
import com.github.prirara.ad.firstConfig
import com.github.prirara.ad.firstConnect
import com.github.prirara.ad.isAuto
import com.github.prirara.ad.manager.BackInterManager
import com.github.prirara.ad.manager.HomeInterManager
import com.github.prirara.ad.manager.HomeNativeManager
import com.github.prirara.ad.manager.ResultNativeManager
import com.github.prirara.ad.manager.ServerNativeManager
import com.github.prirara.ad.manager.StartOpenManager
import com.github.prirara.ad.registerServerStatus
import com.github.prirara.ad.waitInterval
import com.github.prirara.util.WeightUtils
import com.github.prirara.util.isPayUser
import com.github.prirara.util.log
import com.github.prirara.util.logEvent
import com.github.prirara.view.SemiCircleProgressView
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.StartService
import com.magic.vpn.plus.R
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Receives service state and traffic through ShadowsocksConnection.Callback, and rebinds through
 * the preference listener when the service mode changes.
 */
class MainActivity : AdBaseActivity(), ShadowsocksConnection.Callback,
    OnPreferenceDataStoreChangeListener {
    /**
     * onCreate binds this connection, onBinderDied and a serviceMode change rebind it, and
     * onDestroy releases it.
     */
    private val connection = ShadowsocksConnection(true)
    /**
     * Last state passed to vpnStateChanged. toggle reads canStop to choose stop or connect, and
     * onActivityResult reloads the service only when this is Connected.
     */
    var state = BaseService.State.Idle
    /**
     * Set when a server switch or a failed connect stops the service on its own, so stateStopped
     * skips the Disconnected analytics once and then clears the flag.
     */
    var restartFlag = false
    private lateinit var ivSelectVpn: ImageView
    private lateinit var fltSelectServer: FrameLayout
    /**
     * Host of the profile in use; it is only written into the connect log events.
     */
    private var host: String = ""
    /**
     * Weight of the chosen server entry. A failed connect drops it to 1, and onResume
     * auto-connects only while it is above 1.
     */
    private var weight: Int = 1
    private var jobHome: Job? = null
    var jobHomeInter: Job? = null
    private var jobCycle: Job? = null
    private lateinit var ivToggle: ImageView
    private lateinit var adsContainer: FrameLayout
    private var connectAnim: AnimationDrawable? = null
    /**
     * Cleared by any user tap or server choice; until then stateConnected only refreshes the UI
     * for a connection found at launch.
     */
    private var initFirst = true//第一次点击连接按钮，不跳到结果页
    /**
     * Direction of the last action, CONNECT or DISCONNECT. It picks the result page status,
     * whether the close handler stops the service, and which UI endAnim restores.
     */
    var connectStatus = true
    private lateinit var connectBtn: ImageView
    private lateinit var thunder: ImageView
    private lateinit var connectedserver: TextView
    private lateinit var connectingLay: FrameLayout
    private lateinit var connectImg: ImageView
    lateinit var semiCircle: SemiCircleProgressView
    private var cycleProgressStart = false//是否開始进度
    private var cycleProgress = 0//更新進度
    /**
     * Both flags stop onResume from reopening the server list or auto-connecting right after the
     * user comes back from another screen. They are cleared before leaving and restored in
     * onResume's fallback branch.
     */
    var checkServer = true
    var checkResult = true
    /**
     * Lets loadFireBaseData open the server list at most once while the list is empty; onRestart
     * clears it.
     */
    private var jumpedServer = false
    private lateinit var guideLay: FrameLayout
    private lateinit var guideClick: FrameLayout
    /**
     * A false result lets the service start. A true result restores the idle UI as DISCONNECT.
     * registerServerStatus mirrors !it, and startAnim and endAnim check it before drawing
     * progress.
     */
    private val connect = registerForActivityResult(StartService()) {
        firstConnect = false
        registerServerStatus = !it
        if (!it) {//Start
            Core.startService()
        } else {//恢復動畫
            connectStatus = DISCONNECT
            endAnim()
        }
    }

    /**
     * Registers with EventBus before anything can post. It seeds the UI with Idle before the bound
     * service reports its real state in onServiceConnected, and shows the guide overlay only when
     * no VPN is up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        initView()
        initListener()
        vpnStateChanged(BaseService.State.Idle)
        connection.connect(this, this)
        loadNewNativeAd()
        loadFireBaseData()
        if (adApp.isVpnConnected) {
            guideLay.visibility = View.GONE
        } else {
            guideLay.visibility = View.VISIBLE
        }
    }

    private fun renderCountryInfo() {
    }

    /**
     * The progress maximum is the number of 100 ms ticks in waitInterval plus 50 spare. For
     * example, a waitInterval of 8000 gives 8000 / 100 + 50 = 130.
     */
    private fun initView() {
        ivSelectVpn = findViewById(R.id.iv_select_vpn)
        fltSelectServer = findViewById(R.id.flt_select_server)
        ivToggle = findViewById(R.id.iv_vpn_connection)
        adsContainer = findViewById(R.id.ads_container)
        connectBtn = findViewById(R.id.connect_btn)
        thunder = findViewById(R.id.thunder)
        connectedserver = findViewById(R.id.connectedserver)
        connectingLay = findViewById(R.id.connecting_lay)
        connectImg = findViewById(R.id.connecting_img)
        semiCircle = findViewById(R.id.semiCircle)
        guideLay = findViewById(R.id.guide_lay)
        guideClick = findViewById(R.id.guide_click)
        semiCircle.maxProgress = waitInterval.toInt() / 100 + 50
        log("Progress : $waitInterval")
    }

    /**
     * Runs on the main thread. Close events may be posted to every registered screen, so each
     * branch acts only for the screen set in HomeInterManager.showActivity, apart from the timeout
     * close.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adsEvent(event: AdsControlEvent) {
        when (event) {
            AdsControlEvent.HomeInterstitialClose -> {
                // 广告关闭回调 状态判断
                if (HomeInterManager.get().showActivity != this) return
                // Clearing both flags keeps onResume from auto-connecting or reopening the server
                // list when the user returns from the result page.
                checkServer = false
                checkResult = false
                // The jump waits until the screen is resumed. If the ad manager reports it not
                // visible, a new launchWhenResumed takes over and this one returns; otherwise it
                // jumps at once.
                lifecycleScope.launchWhenResumed {
                    if (!HomeInterManager.get().actVisibleState) {
                        lifecycleScope.launchWhenResumed {
                            this@MainActivity.jumpToResultPage()
                        }
                        return@launchWhenResumed
                    }
                    log("jumpToResultPage")
                    this@MainActivity.jumpToResultPage()
                }
                // Cancelling and nulling jobHomeInter keeps its timeout branch from posting a
                // second close event.
                jobHomeInter?.cancel()
                jobHomeInter = null
                //STOP
                if (!connectStatus) {
                    log("stopService")
                    Core.stopService()
                }
            }
            AdsControlEvent.HomeInterstitialShow -> {
                if (HomeInterManager.get().showActivity != this) return
            }
            AdsControlEvent.ServerListUpdate -> {
                loadDefaultVpn()
            }
            // Same as the normal close, but it skips the showActivity check and does not wait for
            // the resumed state before jumping.
            AdsControlEvent.HomeInterstitialTimeOutClose -> {
                checkServer = false
                checkResult = false
                this.jumpToResultPage()
                jobHomeInter?.cancel()
                jobHomeInter = null
                //STOP
                if (!connectStatus) {
                    log("stopService")
                    Core.stopService()
                }
            }
            else -> {}
        }
    }

    /**
     * 初始化点击事件
     */
    private fun initListener() {
        // The server frame and the toggle image share toggle(); guideClick forwards to the frame,
        // so all three start the same flow.
        fltSelectServer.setOnClickListener {
            initFirst = false
            toggle()
        }
        ivSelectVpn.setOnClickListener {
            // The result comes back in onActivityResult with CODE_SELECT_VPN. checkServer is false
            // so that onResume does not open the list again on return.
            checkServer = false
            startActivityForResult(
                Intent(
                    this,
                    ServerActivity::class.java
                ), CODE_SELECT_VPN
            )
        }
        ivToggle.setOnClickListener {
            initFirst = false
            toggle()
        }
        guideLay.setOnClickListener {
            guideLay.visibility = View.GONE
        }
        guideClick.setOnClickListener {
            guideLay.visibility = View.GONE
            fltSelectServer.callOnClick()
        }
    }

    /**
     * 加载服务器列表
     */

    private fun loadFireBaseData() {
        // With an empty list it sends the user to the server list once. Otherwise it picks a
        // weighted random server, shows its name and maps it to a profile. serverNeedRefresh is
        // cleared only afterwards, so loadDefaultVpn does not reload the service during this pass.
        if (adApp.vpnInfoList.isEmpty()) {
            if (!jumpedServer) {
                jumpedServer = true
                ivSelectVpn.callOnClick()
            }
            return
        }
        //需要刷新vpn列表，自动选择一个vpn连接
        adApp.currentVpn = WeightUtils.randomWeight(adApp.vpnInfoList)
        connectedserver.text = adApp.currentVpn?.name
        loadDefaultVpn()
        adApp.serverNeedRefresh = false
    }

    private fun getSelectProfile(profile: Profile): Profile {
        profile.name = "US-Chicago"
        profile.host = "203.0.113.10"
        profile.remotePort = 8848
        profile.password = "PASSWORD_PLACEHOLDER"
        profile.method = "chacha20-ietf-poly1305"
        return profile
    }

    /**
     * 加载默认服务器（更新vpn列表前选择当前随机的vpn，更新后选择更新的vpn）
     */
    private fun loadDefaultVpn() {
        if (adApp.vpnInfoList.isEmpty()) {
            Toast.makeText(this, "Please Update Server List", Toast.LENGTH_SHORT).show()
            return
        }
        //如果有选中的 自动切换
        ProfileManager.clear()
        adApp.vpnInfoList.forEach { entity ->
            val profileTemp = Profile.findAllUrls(
                entity.shareCode, Core.currentProfile?.main
            ).toList().run {
                ProfileManager.getActiveProfiles()?.toMutableList()?.find {
                    entity.shareCode!!.contains(
                        it.host
                    )
                }
                    ?: run {
                        if (isNotEmpty()) ProfileManager.createProfile(first()) else null
                    }
            }
            //服务器的备注名放到状态里
            profileTemp?.let {
                it.name = entity.name
            }
            //如果是正在使用的，找到ProfileId并切换
            if (profileTemp != null && adApp.currentVpn!!.shareCode!!.contains(profileTemp.host)) {
                adApp.currentProfileId = profileTemp.id
                AppEventType.InitDefaultVPN.name.adReqLog(
                    AdsPositionEvent.HomeVPN.eventName,
                    "",
                    null,
                    "${profileTemp.host} - ${profileTemp.name} - ${profileTemp.method}"
                )
                host = profileTemp.host
                weight = entity.weight
                profileTemp.name = entity.name
                Core.switchProfile(profileTemp.id)
                // The running service is reloaded with the new profile only outside a list refresh
                // pass.
                if (!adApp.serverNeedRefresh) {
                    Core.reloadService()
                }
                log("SwitchProfile : profileTemp.id : ${Core.currentProfile}")
            }
        }
        log("loadDefaultVpn")
    }

    /**
     * The buttons stay disabled while an animation runs; onBackPressed reads connectBtn.isEnabled
     * for the same purpose.
     */
    private fun enableView(enable: Boolean) {
        connectBtn.isEnabled = enable
        ivToggle.isEnabled = enable
        ivSelectVpn.isEnabled = enable
    }

    /**
     * A true startStatus counts up from 0 and a false one counts down from the maximum, one step
     * per 100 ms. Steps happen only while cycleProgressStart (set on Connecting or Stopping) and
     * registerServerStatus are both true. If a job is already running it is kept, and the new
     * startStatus is ignored.
     */
    private fun startAnim(startStatus: Boolean) {
        if (jobCycle == null) {
            jobCycle = lifecycleScope.launch {
                cycleProgress = if (startStatus) 0 else waitInterval.toInt() / 100 + 50
                log("Progress : $cycleProgress --- Max : ${semiCircle.maxProgress}")
                while (isActive) {
                    delay(100)
                    if (cycleProgressStart && registerServerStatus) {
                        semiCircle.progress = cycleProgress
                        if (startStatus) {
                            cycleProgress++
                        } else {
                            cycleProgress--
                        }
                    }
                }
            }
        }
        enableView(false)
    }

    /**
     * 停止连接动画
     */
    private fun endAnim() {
        enableView(true)
        rxTotal = 0L
        jobCycle?.cancel()
        jobCycle = null
        if (!registerServerStatus) return
        if (connectStatus) {
            stateConnectedUI()
            semiCircle.progress = waitInterval.toInt() / 100 + 50
        } else {
            stateStoppedUI()
            semiCircle.progress = 0
        }
    }

    /**
     * With no servers it opens the server list instead. The animation counts up for a connect and
     * down for a stop, chosen from state.canStop before the branch runs.
     */
    private fun toggle() {
        if (adApp.vpnInfoList.isEmpty()) {
            ivSelectVpn.callOnClick()
            return
        }
        startAnim(!state.canStop)
        if (state.canStop) {
            //STATUS（Stop）
            connectStatus = DISCONNECT
            Events.ClickedStop.eventName.logEvent()
            // Resetting jumped lets jumpToResultPage run again for this stop.
            jumped = false
            ResultNativeManager.get().cacheResultNativeAd()
            // When the home interstitial is blocked, a close event is posted without showing it.
            // It comes after 500 ms if the result native ad is also blocked. Otherwise it comes
            // after up to 5 seconds of polling checkResult every 100 ms.
            if (checkAdsBlockState(AdsPositionEvent.HomeInterstitialEvent.eventName)) {
                if (checkAdsBlockState(AdsPositionEvent.ResultNativeEvent.eventName)) {
                    lifecycleScope.launch {
                        delay(500)
                        HomeInterManager.get().showActivity = this@MainActivity
                        EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
                    }
                } else {
                    lifecycleScope.launch {
                        withTimeoutOrNull(5000) {
                            while (isActive) {
                                checkResult {
                                    cancel()
                                }
                                delay(100)
                            }
                        }
                        HomeInterManager.get().showActivity = this@MainActivity
                        EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
                    }
                }
                return
            }
            // jobHomeInter waits up to waitInterval for the interstitial to appear. If the timeout
            // elapses, the close event is posted here so the flow continues without an ad.
            jobHomeInter = lifecycleScope.launch {
                // showActivity and actVisibleState are set before the ads are cached, so the close
                // event that ends the ad is accepted by adsEvent for this screen.
                HomeInterManager.get().actVisibleState = true
                HomeInterManager.get().showActivity = this@MainActivity
                HomeInterManager.get().cacheHomeInterAd()
                ResultNativeManager.get().cacheResultNativeAd()
                BackInterManager.get().cacheBackInterAd()
                try {
                    withTimeout(waitInterval) {
                        toggleHomeInter()
                    }
                }catch (e: TimeoutCancellationException){
                    // A null jobHomeInter means a close event has already been handled or the
                    // activity was destroyed.
                    if (jobHomeInter != null) {
                        HomeInterManager.get().showActivity = this@MainActivity
                        EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
                    }
                }
            }
        } else {
            // The permission flow starts here, and its result continues in the connect launcher
            // callback.
            log("connect.launch")
            AppEventType.ConnectPrepare.name.adReqLog(AdsPositionEvent.HomeVPN.eventName, null, null, host)
            Events.ClickedConnect.eventName.logEvent()
            connect.launch(null)
        }
    }


    override fun trafficPersisted(profileId: Long) {
        log("trafficPersisted : $profileId")
    }

    /**
     * Received bytes from trafficUpdated. checkConnectState and endAnim reset it to 0 before a new
     * wait.
     */
    private var rxTotal = 0L

    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        // The cumulative received bytes; checkConnectState reads them to decide that traffic
        // flows.
        rxTotal = stats.rxTotal
        log("TrafficStats : ${stats.rxRate}  -  ${stats.rxTotal}  -  ${stats.txRate}  -  ${stats.txTotal}")
    }

    /**
     * A Stopped state whose message contains the profile_empty text sends the user to pick a
     * server before the state is applied.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        AppEventType.ConnectPrepare.name.adReqLog(AdsPositionEvent.HomeVPN.eventName, "", null, "State: $state - ProfileName : $profileName - Msg : $msg - $host")
        log("State : $state - ProfileName : $profileName - Msg : $msg")
        if (msg != null && msg.contains(getString(R.string.profile_empty)) && state == BaseService.State.Stopped) {
            ivSelectVpn.callOnClick()
        }
        vpnStateChanged(state)
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        log("onServiceConnected")
        val state = try {
            // The service reports its state as an index into BaseService.State.values(); if the
            // remote call fails, the screen treats the state as Idle.
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            BaseService.State.Idle
        }
        vpnStateChanged(state)
    }

    override fun onServiceDisconnected() {
        log("onServiceDisconnected")
    }

    /**
     * Rebinds after the service process dies so callbacks resume.
     */
    override fun onBinderDied() {
        log("onBinderDied")
        connection.disconnect(this)
        connection.connect(this, this)
    }

    /**
     * Only Connecting, Connected, Stopping and Stopped change the UI; other states are only
     * stored.
     */
    private fun vpnStateChanged(state: BaseService.State) {
        log("state : ${state.name}")
        //vpn状态发生了更新，重复连接标记重新开启
        firstConnect = true
        this.state = state
        when (state) {
            BaseService.State.Connecting -> stateConnecting()
            BaseService.State.Connected -> stateConnected()
            BaseService.State.Stopping -> stateStopping()
            BaseService.State.Stopped -> stateStopped()
            else -> {}
        }
    }

    /**
     * Lets the progress job start moving and hides the guide overlay.
     */
    private fun stateConnecting() {
        cycleProgressStart = true
        registerServerStatus = true
        guideLay.visibility = View.GONE
        log("----------------------stateConnecting")
    }

    /**
     * Connected状态下的UI更新（用于第一次启动）
     */
    private fun stateConnectedUI() {
        connectBtn.setImageResource(R.drawable.ic_connect_icon)
        ivToggle.setBackgroundResource(R.drawable.start_vpn_btn)
        thunder.setImageResource(R.drawable.thunder)
        connectedserver.text = adApp.currentVpn?.name
    }

    /**
     * Before any user tap it only shows the connected UI, and fills the bar if the app already
     * counted the VPN as connected. Otherwise it waits up to waitInterval for real traffic. On
     * success it caches every ad slot and then runs either the blocked-interstitial path or the
     * interstitial wait.
     */
    private fun stateConnected() {
        if (initFirst) {
            stateConnectedUI()
            if (adApp.isVpnConnected) {
                semiCircle.progress = waitInterval.toInt() / 100 + 50
            }
            return
        }
        connectStatus = CONNECT
        adApp.isVpnConnected = true

        lifecycleScope.launch {
            try {
                withTimeout(waitInterval) {
                    // Resumes once, when checkConnectState sees traffic. The isActive check avoids
                    // resuming after the timeout has cancelled the wait.
                    suspendCancellableCoroutine<Unit> { continuation ->
                        checkConnectState {
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // Only the timeout fails the server: a screen destroyed meanwhile leaves the
                // connection as it is.
                log("suspendCancellable Error : ${e.message}")
                // The server counts as failed: restartFlag keeps the stop out of the disconnect
                // analytics, weight 1 stops auto-connect, and the server list opens.
                restartFlag = true
                connectStatus = DISCONNECT
                Core.stopService()
                endAnim()
                adApp.currentVpn?.weight = 1
                weight = 1
                ivSelectVpn.callOnClick()
                Toast.makeText(this@MainActivity, "Retry Other Server", Toast.LENGTH_SHORT).show()
                return@launch
            }

            log("Events.Connected")
            Events.Connected.eventName.logEvent()
            AppEventType.ConnectedSuccess.name.adReqLog(AdsPositionEvent.HomeVPN.eventName)
            // Resetting jumped allows one jump to the result page for this connect.
            this@MainActivity.jumped = false
            HomeNativeManager.get().cacheHomeNativeAd(true)
            HomeInterManager.get().cacheHomeInterAd(true)
            ResultNativeManager.get().cacheResultNativeAd(true)
            StartOpenManager.get().cacheStartOpenAd(true)
            ServerNativeManager.get().cacheServerNativeAd(true)
            BackInterManager.get().cacheBackInterAd(true)
            // As in toggle, when the interstitial is blocked it polls for up to 5 seconds before
            // posting the close itself. join makes the posting wait for the polling to finish.
            if (checkAdsBlockState(AdsPositionEvent.HomeInterstitialEvent.eventName)) {
                if (checkAdsBlockState(AdsPositionEvent.ResultNativeEvent.eventName)) {
                    this@MainActivity.lifecycleScope.launch {
                        withTimeoutOrNull(5000) {
                            while (isActive) {
                                checkConnectState {
                                    cancel()
                                }
                                delay(100)
                            }
                        }
                    }.join()
                } else {
                    this@MainActivity.lifecycleScope.launch {
                        withTimeoutOrNull(5000) {
                            while (isActive) {
                                checkResult {
                                    cancel()
                                }
                                delay(100)
                            }
                        }
                    }.join()
                }
                // With no interstitial to close, the close event is posted here, as toggle does,
                // to open the result page.
                HomeInterManager.get().showActivity = this@MainActivity
                EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
                return@launch
            }
            log("firstConnected : $firstConfig")
            // Kept in jobHomeInter so the close handlers and onDestroy can cancel it.
            jobHomeInter = this@MainActivity.lifecycleScope.launch {
                HomeInterManager.get().actVisibleState = true
                HomeInterManager.get().showActivity = this@MainActivity
                stateConnectedTimeout()
            }
        }
    }

    /**
     * 用来检测连接后的广告是否加载成功，成功后会调用后续跳转流程
     */
    fun checkResult(callback: () -> Unit) {
        GlobalScope.launch {
            if (HomeInterManager.get().isShowing) {
                withContext(Dispatchers.Main) {
                    callback.invoke()
                }
            }
        }
    }

    /**
     * 等待流量超过阈值后，在主线程回调
     */

    fun checkConnectState(callback: () -> Unit) {
        rxTotal = 0L
        // Tied to the screen, so a wait that never sees the traffic ends when the screen is destroyed.
        lifecycleScope.launch(Dispatchers.Default) {
            while (true) {
                delay(100)
                if (rxTotal > 1000) {
                    break
                }
            }
            delay(1000)
            log("Resume")
            withContext(Dispatchers.Main) {
                callback.invoke()
            }
        }
    }

    /**
     * Makes sure at most one result page opens per connect or stop; toggle and a successful
     * connect reset it.
     */
    private var jumped = false

    /**
     * Clearing showActivity makes adsEvent ignore later close events for this action. The result
     * page gets status 100 for a connect and 200 for a stop, and endAnim then puts back the final
     * UI behind it.
     */
    fun jumpToResultPage() {
        if (jumped) return
        checkResult = false
        HomeInterManager.get().showActivity = null
        jumped = true
        jobCycle?.cancel()
        jobCycle = null
        log("jumpToResultPage 2")
        startActivity(Intent(this, ResultActivity::class.java).apply {
            putExtra("status", if (connectStatus) 100 else 200)
        })
        log("jumpToResultPage 3")
        endAnim()
    }

    /**
     * Lets the countdown progress move while the service shuts down.
     */
    private fun stateStopping() {
        cycleProgressStart = true
    }

    /**
     * 未连接的UI状态
     */
    private fun stateStoppedUI() {
        connectBtn.setImageResource(R.drawable.ic_disconnect_icon)
        ivToggle.setBackgroundResource(R.drawable.stop_vpn_btn)
        thunder.setImageResource(R.drawable.thunder_no)
        adApp.isVpnConnected = false
    }

    /**
     * Only analytics happen here; the stopped UI is applied by endAnim. ConnectedStop is logged
     * only after a user tap has cleared initFirst.
     */
    private fun stateStopped() {
        if (restartFlag) {
            restartFlag = false
        }else{
            Events.Disconnected.eventName.logEvent()
            if(!initFirst)AppEventType.ConnectedStop.name.adReqLog(AdsPositionEvent.HomeVPN.eventName)
        }
    }

    /**
     * loadAds
     */
    override fun onResume() {
        super.onResume()
        dismissLoading()
        HomeInterManager.get().actVisibleState = true
        //自动链接
        lifecycleScope.launch {
            delay(300)
            if (lifecycle.currentState != Lifecycle.State.RESUMED) return@launch
            if (!isPayUser()) return@launch
            if (!adApp.isVpnConnected && checkResult && isAuto && weight > 1) {
                ivToggle.callOnClick()
                log("ivToggle.callOnClick")
            } else if (adApp.isVpnConnected && adApp.vpnInfoList.isNotEmpty() && checkServer) {//VPN已连接且服务器列表非空，使用checkServer判断是否重复跳转
                ivSelectVpn.callOnClick()
                log("ivSelectVpn.callOnClick")
            } else {//恢复之前的跳转状态
                checkServer = true
                checkResult = true
            }
        }
        //需要刷新VPN列表
        if (adApp.serverNeedRefresh) loadFireBaseData()
        if (checkAdsBlockState(AdsPositionEvent.HomeNativeEvent.eventName)) {
            return
        }
        // Shows a cached home native ad if one exists and none is showing; otherwise it requests
        // one and starts the display retry loop.
        lifecycleScope.launch {
            delay(300)
            if (lifecycle.currentState != Lifecycle.State.RESUMED) return@launch
            if (!HomeNativeManager.get().isShowing) {
                if (HomeNativeManager.get().homeNativeAd != null) {
                    HomeNativeManager.get().displayHomeNativeAd(this@MainActivity, adsContainer)
                } else {
                    HomeNativeManager.get().cacheHomeNativeAd()
                    loadNewNativeAd()
                }
            }
        }
    }

    /**
     * Lets loadFireBaseData open the server list again after the screen comes back.
     */
    override fun onRestart() {
        super.onRestart()
        jumpedServer = false
    }

    /**
     * Keeps at most one retry job. While the screen is resumed, it tries to display the native ad
     * every second until the manager reports it showing.
     */
    private fun loadNewNativeAd() {
        if (jobHome?.isActive == true) return
        if (checkAdsBlockState(AdsPositionEvent.HomeNativeEvent.eventName)) return
        jobHome = lifecycleScope.launchWhenResumed {
            while (isActive) {
                HomeNativeManager.get().displayHomeNativeAd(this@MainActivity, adsContainer)
                if (HomeNativeManager.get().isShowing) {
                    jobHome?.cancel()
                    jobHome = null
                }
                delay(1000)
            }
        }
    }

    /**
     * A non-zero bandwidth timeout turns on traffic updates, which feed rxTotal; onStop sets it
     * back to 0.
     */
    override fun onStart() {
        //允许获取流量
        super.onStart()
        connection.setBandwidthTimeout(500)
    }

    override fun onStop() {
        //不允许获取流量
        connection.setBandwidthTimeout(0)
        super.onStop()
        HomeInterManager.get().actVisibleState = false
    }

    /**
     * Nulling jobHomeInter as well as cancelling it also stops its timeout branch from posting a
     * close event.
     */
    override fun onDestroy() {
        super.onDestroy()
        connection.disconnect(this)
        adsContainer.removeAllViews()
        EventBus.getDefault().unregister(this)
        HomeNativeManager.get().destroyAds()
        jobHome?.cancel()
        jobHome = null
        jobHomeInter?.cancel()
        jobHomeInter = null
        jobCycle?.cancel()
        jobCycle = null
    }

    /**
     * 从服务器选择页返回的回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_SELECT_VPN && resultCode == RESULT_OK) {
            adApp.currentVpn?.let {
                val profileTemp = Profile.findAllUrls(
                    it.shareCode, null
                ).toList().run {
                    ProfileManager.getActiveProfiles()?.toMutableList()?.find { p ->
                        p.toString() == it.shareCode
                    }
                        ?: if (isNotEmpty()) ProfileManager.createProfile(first()) else null
                }
                profileTemp?.let { profile ->
                    AppEventType.InitDefaultVPN.name.adReqLog(AdsPositionEvent.HomeVPN.eventName, "", null, "${profile.host} - ${profile.name} - ${profile.method}")
                    host = profile.host
                    weight = it.weight
                    initFirst = false
                    restartFlag = true
                    HomeInterManager.get().actVisibleState = true
                    HomeInterManager.get().showActivity = this
                    Core.switchProfile(profile.id)
                    startAnim(true)
                    if (this.state == BaseService.State.Connected) {
                        Core.reloadService()
                    } else {
                        connect.launch(null)
                    }
                }
            }
        }
    }

    /**
     * A change of serviceMode needs a fresh bind, so the connection is dropped and made again.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> {
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    /**
     * Ignored while a connect or stop animation has the buttons disabled; otherwise it goes to the
     * home screen and leaves this screen alive.
     */
    override fun onBackPressed() {
        if (!connectBtn.isEnabled)return
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    /**
     * CONNECT and DISCONNECT are the two values of connectStatus; CODE_SELECT_VPN is the request
     * code onActivityResult matches.
     */
    companion object {
        const val CODE_SELECT_VPN = 2132
        const val CONNECT = true
        const val DISCONNECT = false
    }

}
