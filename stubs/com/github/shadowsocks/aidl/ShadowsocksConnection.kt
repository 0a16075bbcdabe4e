// Stand-in for the shadowsocks VPN core: the real tunnel is a device that cannot run here.
package com.github.shadowsocks.aidl

import android.content.Context
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

/**
 * Binds a [Callback] to [Core]. Every callback method is called on the main thread. All state is
 * guarded by the [Core] monitor.
 */
class ShadowsocksConnection(listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    /** The registered callback, null while disconnected. */
    @Volatile
    internal var callback: Callback? = null
        private set
    private var bandwidthTimeout = 0L
    private var timer: Timer? = null

    /** Registers [callback] with [Core]; onServiceConnected follows on the main thread. No-op if connected. */
    fun connect(context: Context, callback: Callback) {
        synchronized(Core) {
            if (this.callback != null) return
            this.callback = callback
            Core.attach(this, context)
            updateTimer()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun disconnect(context: Context) {
        synchronized(Core) {
            if (callback == null) return
            Core.detach(this)
            callback = null
            updateTimer()
        }
    }

    /** Every [timeout] ms while connected, trafficUpdated is posted; 0 or less turns it off. */
    fun setBandwidthTimeout(timeout: Long) {
        synchronized(Core) {
            bandwidthTimeout = timeout
            updateTimer()
        }
    }

    /** (Re)starts the bandwidth timer if there is a callback, a positive timeout and traffic. Caller holds the Core lock. */
    internal fun updateTimer() {
        timer?.cancel()
        timer = null
        val cb = callback ?: return
        val timeout = bandwidthTimeout
        if (timeout <= 0L) return
        var lastTotal = Core.trafficSnapshot()?.second ?: return
        timer = fixedRateTimer("ss-bandwidth", true, timeout, timeout) {
            Core.post {
                // Read on the main thread, so a stale total never arrives after a newer state.
                val (profileId, total) = Core.trafficSnapshot() ?: return@post
                if (callback !== cb) return@post
                val rate = (total - lastTotal).coerceAtLeast(0L) * 1000L / timeout
                lastTotal = total
                cb.trafficUpdated(profileId, TrafficStats(rxRate = rate, rxTotal = total))
            }
        }
    }
}
