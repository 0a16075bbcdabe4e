// Stand-in for the shadowsocks VPN core: the real tunnel is a device that cannot run here.
package com.github.shadowsocks

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.magic.vpn.plus.R
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong

/**
 * The "service": a state machine whose Connected state reads bytes from the current profile's
 * host:port over a plain TCP socket, in place of a tunnel. State changes reach every connected
 * callback on the main thread. Public methods may be called from any thread.
 */
object Core {
    private const val CONNECT_TIMEOUT_MS = 2000
    private const val JOIN_TIMEOUT_MS = 3000L

    private val connections = LinkedHashSet<ShadowsocksConnection>()

    @Volatile
    private var app: Context? = null

    @Volatile
    private var currentProfileId = 0L

    @Volatile
    private var state = State.Idle

    @Volatile
    private var reader: TrafficReader? = null

    private val service = object : IShadowsocksService {
        override val state: Int get() = this@Core.state.ordinal
    }

    val currentProfile: ProfileManager.ExpandedProfile?
        get() = ProfileManager.getProfile(currentProfileId)?.let { ProfileManager.ExpandedProfile(it) }

    /** Makes [id] the current profile; an unknown id is kept, and starting then reports an empty profile. */
    fun switchProfile(id: Long): Profile {
        currentProfileId = id
        return ProfileManager.getProfile(id) ?: Profile(id = id)
    }

    /** Connecting then Connected, or Stopped with the profile_empty message if there is no current profile. */
    @Synchronized
    fun startService() {
        if (state.canStop) return
        val profile = currentProfile?.main
        if (profile == null) setState(State.Stopped, emptyProfileMessage()) else startTraffic(profile)
    }

    /** Stopping then Stopped, if Connecting or Connected. */
    @Synchronized
    fun stopService() {
        if (!state.canStop) return
        setState(State.Stopping)
        stopTraffic()
        setState(State.Stopped)
    }

    /** When Connected, reconnects to the (new) current profile; otherwise does nothing. */
    @Synchronized
    fun reloadService() {
        if (state != State.Connected) return
        stopTraffic()
        val profile = currentProfile?.main
        if (profile != null) {
            startTraffic(profile)
        } else {
            setState(State.Stopping)
            setState(State.Stopped, emptyProfileMessage())
        }
    }

    @Synchronized
    internal fun attach(connection: ShadowsocksConnection, context: Context) {
        app = context.applicationContext ?: context
        connections += connection
        val callback = connection.callback ?: return
        post { if (connection.callback === callback) callback.onServiceConnected(service) }
    }

    @Synchronized
    internal fun detach(connection: ShadowsocksConnection) {
        connections -= connection
    }

    /** (profile id, received bytes) of the running connection, or null when not connected. */
    internal fun trafficSnapshot(): Pair<Long, Long>? = reader?.let { it.profile.id to it.rxTotal.get() }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    private fun emptyProfileMessage(): String? = app?.getString(R.string.profile_empty)

    private fun startTraffic(profile: Profile) {
        setState(State.Connecting)
        reader = TrafficReader(profile).also { it.start() }
        setState(State.Connected)
        connections.forEach { it.updateTimer() }
    }

    private fun stopTraffic() {
        reader?.shutdown()
        reader = null
        connections.forEach { it.updateTimer() }
    }

    private fun setState(newState: State, msg: String? = null) {
        state = newState
        val profileName = currentProfile?.main?.name
        for (connection in connections) {
            val callback = connection.callback ?: continue
            post { if (connection.callback === callback) callback.stateChanged(newState, profileName, msg) }
        }
    }

    /** Counts the bytes a TCP server sends; any failure just leaves the total where it is. */
    private class TrafficReader(val profile: Profile) : Thread("ss-traffic-${profile.id}") {
        val rxTotal = AtomicLong()

        @Volatile
        private var stopped = false

        @Volatile
        private var socket: Socket? = null

        init {
            isDaemon = true
        }

        override fun run() {
            val socket = Socket().also { this.socket = it }
            try {
                if (stopped) return
                socket.connect(InetSocketAddress(profile.host, profile.remotePort), CONNECT_TIMEOUT_MS)
                val input = socket.getInputStream()
                val buffer = ByteArray(8192)
                while (!stopped) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    rxTotal.addAndGet(count.toLong())
                }
            } catch (e: Exception) {
                // Unreachable host, refused port, or the socket closed by shutdown.
            } finally {
                runCatching { socket.close() }
            }
        }

        /** Closes the socket (which unblocks connect and read) and waits for the thread to end. */
        fun shutdown() {
            stopped = true
            runCatching { socket?.close() }
            join(JOIN_TIMEOUT_MS)
        }
    }
}
