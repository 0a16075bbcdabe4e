package com.github.prirara.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.github.prirara.ad.AdApplication
import com.github.prirara.ad.Events
import com.github.prirara.ad.adApp
import com.github.prirara.ad.basePath
import com.github.prirara.ad.firebaseAnalytics
import com.github.prirara.ad.payUserState
import com.github.prirara.ad.referrerString
import com.github.prirara.ad.serverConfig
import com.github.prirara.entity.VpnInfoEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rx2androidnetworking.Rx2AndroidNetworking
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

fun log(msg: String) {
    Log.d("MagicVpn", msg)
}

fun logEvent(name: String) {
    firebaseAnalytics.logEvent(name, null)
}

@JvmName("logEventNamed")
fun String.logEvent() = logEvent(this)

/**
 * The pay-user state that getInstallReferrer derives from the install referrer.
 */
fun isPayUser(): Boolean = payUserState

fun isApkInDebug(): Boolean =
    AdApplication.instance?.let { it.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } ?: false

/**
 * The server list held in serverConfig: decrypted, then read as a JSON array of VpnInfoEntity.
 * Null when it cannot be decrypted or read.
 */
fun getVpnList(): ArrayList<VpnInfoEntity>? = runCatching {
    Gson().fromJson<ArrayList<VpnInfoEntity>>(
        AesTools.decrypt(serverConfig), object : TypeToken<ArrayList<VpnInfoEntity>>() {}.type
    )
}.getOrNull()

/**
 * Asks the backend for the server list again. A readable answer is stored, sorted heaviest first
 * and, when it differs from vpnInfoList, replaces it and sets serverNeedRefresh. The callback runs
 * on the main thread whether or not the request succeeds.
 */
fun syncFirebase(callback: () -> Unit) {
    Rx2AndroidNetworking.post(basePath + "defaultServer.php")
        .addBodyParameter("type", "M")
        .build()
        .stringObservable
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            if (it.isNotEmpty()) {
                serverConfig = it
                getVpnList()?.let { vpnList ->
                    vpnList.sortByDescending { bean -> bean.weight }
                    if (vpnList != adApp.vpnInfoList) {
                        adApp.vpnInfoList.clear()
                        adApp.vpnInfoList.addAll(vpnList)
                        adApp.serverNeedRefresh = true
                    }
                }
            }
            syncDone(callback)
        }, {
            log("syncFirebase : ${it.message}")
            syncDone(callback)
        })
}

private fun syncDone(callback: () -> Unit) {
    adApp.launchState = true
    adApp.launchTime = System.currentTimeMillis()
    callback()
}

/**
 * The "Response ID" field of an ad's response info (JSON text), or null.
 */
fun checkResponseId(info: String?): String? =
    runCatching { JSONObject(info ?: "").optString("Response ID").ifEmpty { null } }.getOrNull()

/**
 * True for a portrait (taller than wide) screen.
 */
fun checkScreenDensity(activity: Activity): Boolean =
    activity.resources.displayMetrics.let { it.heightPixels >= it.widthPixels }

/**
 * Opens the app's store page, in the store app when there is one, else in the browser.
 */
fun Context.rateMarket() {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        startActivity(intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Reads the install referrer into referrerString. A referrer that is not organic marks a pay
 * user, which is logged as PayUser.
 */
fun getInstallReferrer() {
    val client = InstallReferrerClient.newBuilder(adApp).build()
    client.startConnection(object : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) return
            runCatching {
                val referrer = client.installReferrer.installReferrer ?: ""
                referrerString = referrer
                payUserState = referrer.isNotEmpty() && !referrer.contains("organic")
                if (payUserState) logEvent(Events.PayUser.eventName)
            }.onFailure { log("InstallReferrer : ${it.message}") }
            client.endConnection()
        }

        override fun onInstallReferrerServiceDisconnected() {
        }
    })
}
