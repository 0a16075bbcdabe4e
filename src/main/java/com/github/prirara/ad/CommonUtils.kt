package com.github.prirara.ad

import android.content.Context
import com.google.android.gms.ads.AdValue

object CommonUtils {
    fun getPackageVersionName(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: ""
}

/**
 * The managers' and screens' form of String.adReqLog: adUnit goes to uid, msg (or else extra) to
 * the text field, extraRv is the response info.
 */
fun adReqLog(
    eventType: String,
    adPlace: String,
    adUnit: String? = null,
    adValue: AdValue? = null,
    extra: String? = null,
    responseId: String? = null,
    extraRv: String? = null,
    msg: String? = null
) {
    eventType.adReqLog(adPlace, adUnit, adValue, msg ?: extra, responseId, extraRv)
}
