package com.github.prirara

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import com.github.prirara.ad.adApp
import com.github.prirara.ad.basePath
import com.github.prirara.ad.defaultServer
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Drives the app as a user would under Robolectric: starts activities the app asked for, lets
 * main-looper time and real time pass, reads the screen.
 */
object AppDriver {
    val app get() = RuntimeEnvironment.getApplication()

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    /** An ss:// share code for a server on this machine (any 127.x.x.x host). */
    fun shareCode(port: Int, name: String, host: String = "127.0.0.1") = "ss://" +
        Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:secret".toByteArray()) +
        "@$host:$port#$name"

    fun server(name: String, port: Int, weight: Int, country: String, host: String = "127.0.0.1") =
        """{"name":"$name","shareCode":"${shareCode(port, name, host)}","weight":$weight,"countryCode":"$country"}"""

    /** The backend stand-in serving the given servers, with basePath pointed at it. */
    fun backend(vararg servers: String) = BackendStandIn("[" + servers.joinToString(",") + "]").also {
        basePath = it.basePath
    }

    /** The main screen as the launch screen opens it, once app start has the backend's servers. */
    fun mainWith(vararg servers: String): MainActivity {
        ShadowVpnService.setPrepareResult(null) // the VPN permission was granted before
        backend(*servers)
        defaultServer()
        check(settle(60000) { adApp.vpnInfoList.size == servers.size })
        return (start(Intent(app, MainActivity::class.java)) as MainActivity).also { settle(1000) }
    }

    /** A VPN server on 127.0.0.1 that sends `bytes` to each client, then keeps the line open. */
    fun vpnServer(bytes: Int): Int {
        val socket = ServerSocket(0)
        thread(isDaemon = true) {
            while (true) {
                val client = socket.accept()
                runCatching { client.getOutputStream().apply { write(ByteArray(bytes)); flush() } }
            }
        }
        return socket.localPort
    }

    /**
     * Lets main-looper time pass in 100 ms steps, each with 20 ms of real time (waits inside
     * launchWhenResumed and on background threads run in real time), until done or ms ran out.
     * A budget of ms gives only ms / 5 of real time, so waits on real time get large budgets.
     */
    fun settle(ms: Long, until: () -> Boolean = { false }): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            looper.idle()
            if (until()) return true
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            left -= 100
        }
        looper.idle()
        return until()
    }

    /** The launcher activity of the manifest, started as the launcher starts it. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** The first activity of this type that the app starts within ms of main-looper time, or null. */
    fun awaitStarted(type: Class<out Activity>, ms: Long) = awaitStarted(ms) { it.component?.className == type.name }

    /** The first started intent that matches, within ms of main-looper time, or null. */
    fun awaitStarted(ms: Long, match: (Intent) -> Boolean): Intent? {
        var found: Intent? = null
        settle(ms) {
            while (found == null) {
                val next = nextStarted() ?: break
                if (match(next)) found = next
            }
            found != null
        }
        return found
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { controllers[it.get()] = it }.get()
    }

    /** Drives the lifecycle of an activity that start() started. */
    fun controller(activity: Activity) = controllers.getValue(activity)

    /** The texts of the visible TextViews (buttons included) on the screen. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)
}
