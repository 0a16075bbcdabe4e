/*
 * Holds the ad module's shared state: lazily created app-wide handles, fixed arrays of ad unit
 * ids, and a long run of properties that read and write MMKV's default store on every access, so
 * values persist across launches and nothing is cached in memory. The String.adReqLog extension
 * builds an AdLogBean from its arguments and several stored values, then passes it through
 * commonInfo, which fills location, VPN, device and app fields in that order and finally posts the
 * bean from appInfo. getLocalNetInfo and defaultServer fetch data on background threads and store
 * it in localInfo and serverConfig, which later logging reads.
 */
package com.github.prirara.ad

import android.util.Base64
import android.view.LayoutInflater
import com.alibaba.fastjson.JSON
import com.github.prirara.entity.AdLogBean
import com.github.prirara.util.AesTools
import com.github.prirara.util.getVpnList
import com.github.prirara.util.isApkInDebug
import com.github.prirara.util.isPayUser
import com.github.prirara.util.log
import com.google.android.gms.ads.AdValue
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.rx2androidnetworking.Rx2AndroidNetworking
import com.tencent.mmkv.MMKV
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Resolved on first access; the !! throws if AdApplication.instance is still null at that moment,
 * and because a lazy whose initializer threw stores nothing, a later access tries again.
 */
public val adApp by lazy {
    AdApplication.instance!!
}

/**
 * Evaluated once, when this file's properties are first initialized; since it is a var and the id
 * getters below read it on every call, changing it switches which default unit id they return for
 * keys never written.
 */
public var debug = isApkInDebug()

/**
 * Performs a fresh LayoutInflater.from lookup on every read, bound to the application context
 * rather than to any activity.
 */
public val globalLayoutInflater: LayoutInflater
    get() = LayoutInflater.from(adApp)

// 谷歌Firebase 统计参数
public val firebaseAnalytics: FirebaseAnalytics by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    // SYNCHRONIZED makes concurrent first accesses share one FirebaseAnalytics instance.
    FirebaseAnalytics.getInstance(adApp)
}

// 缓存广告类型
public var adNeedCache: Boolean
    get() = MMKV.defaultMMKV().decodeBool("adNeedCache", true)
    set(value) {
        // Every property of this form calls MMKV.defaultMMKV() on each get and each set; the
        // second decode argument is what a get returns while the key has never been written.
        MMKV.defaultMMKV().encode("adNeedCache", value)
    }

/**
 * Each placement has three unit ids; for most placements the non-debug default of the matching id
 * getter below is the same string as the third entry.
 */
public val adValueOpenUnit: Array<String> by lazy {
    arrayOf("ca-app-pub-XXXXXXXXXXXXXXXX/OPEN_UNIT_1", "ca-app-pub-XXXXXXXXXXXXXXXX/OPEN_UNIT_2",
        "ca-app-pub-XXXXXXXXXXXXXXXX/OPEN_UNIT_3")
}

public val adValueHomeNativeUnit: Array<String> by lazy {
    arrayOf("ca-app-pub-XXXXXXXXXXXXXXXX/HOME_NATIVE_UNIT_1", "ca-app-pub-XXXXXXXXXXXXXXXX/HOME_NATIVE_UNIT_2",
        "ca-app-pub-XXXXXXXXXXXXXXXX/HOME_NATIVE_UNIT_3")
}

public val adValueResultNativeUnit: Array<String> by lazy {
    arrayOf("ca-app-pub-XXXXXXXXXXXXXXXX/RESULT_NATIVE_UNIT_1", "ca-app-pub-XXXXXXXXXXXXXXXX/RESULT_NATIVE_UNIT_2",
        "ca-app-pub-XXXXXXXXXXXXXXXX/RESULT_NATIVE_UNIT_3")
}

public val adValueConnectInterstitialUnit: Array<String> by lazy {
    arrayOf("ca-app-pub-XXXXXXXXXXXXXXXX/CONNECT_INTERSTITIAL_UNIT_1", "ca-app-pub-XXXXXXXXXXXXXXXX/CONNECT_INTERSTITIAL_UNIT_2",
        "ca-app-pub-XXXXXXXXXXXXXXXX/CONNECT_INTERSTITIAL_UNIT_3")
}

public val adValueBackInterstitialUnit: Array<String> by lazy {
    arrayOf("ca-app-pub-XXXXXXXXXXXXXXXX/BACK_INTERSTITIAL_UNIT_1", "ca-app-pub-XXXXXXXXXXXXXXXX/BACK_INTERSTITIAL_UNIT_2",
        "ca-app-pub-XXXXXXXXXXXXXXXX/BACK_INTERSTITIAL_UNIT_3")
}

public val adValueServerNativeUnit: Array<String> by lazy {
    arrayOf("ca-app-pub-XXXXXXXXXXXXXXXX/SERVER_NATIVE_UNIT_1", "ca-app-pub-XXXXXXXXXXXXXXXX/SERVER_NATIVE_UNIT_2",
        "ca-app-pub-XXXXXXXXXXXXXXXX/SERVER_NATIVE_UNIT_3")
}

// 本地IP 信息
public var localInfo: String?
    get() = MMKV.defaultMMKV().decodeString("localInfo", "")
    set(value) {
        // Holds the ipinfo.io JSON as encrypted by AesTools in getLocalNetInfo; commonLocalInfo
        // decrypts and parses it.
        MMKV.defaultMMKV().encode("localInfo", value)
    }



// 服务器获取到的数据
public var serverConfig: String
    get() = MMKV.defaultMMKV().decodeString("serverConfig",
        "eHJpClZaWZJjFhrAcX5D/AMbRUkLfodBoLXp+gOFCA1jTqDNbnoap9hsc1uEo5j0SGQ3HapQasTsr9kLty+GcIvY2ovxP7dICQ1Igti4V5ovjhH1gFWlS373666Z97zov29e8y3AXF4Rc9gdu9aFRBvnll5CfJMcTfmihvYze5JiPMlufPUKb231/gGghWOzeH1jrB1t15sQrPnxOGIyaiZwj3IoiCS5gQNkl5Bpko+nIb5FZBXLKmvj2iCy8ZanOCcAQlvp8GmPCTuBnfyDuRHsyHV3im+8r3JVCKEWmY/nKgpiZ8+FC2bKa1+ituUp+7FyxFFm4CMwwI6G6e3rUV2RWk59+HPRL1PDdbHsdVOP/mTTdrP5qNaOjM8AvUqgJi0LtLdTzqYMXRFFPoNmH6hK1MLCJ4gRm93KpqLjhXCs4u0OA74fQdKXYjm5oZTSGCnEyE7nTjrvH68lTYKQCW9fX7jcDnT15/GUtLT8Fj11Y+cIzdY9fD9pdU2uoUhpFCxNXxjAZ3eEIpCQ6yNgNQlo5a0xZTYUdiauih36ozz/QjamFZ/broiMZb9kOHgwAxtFSQt+h0Ggten6A4UIDTE8LToYxpI4q2eBKZvIe+u3+Ys6MjnqldvVaqvQyN5x+yy49NKAirKJ157qR/SLc8UTi7Srdw6LphlR0oc/hSFBbnylemdE09GonMGZ5WdYRb3uWZUt7beMRXC6/7dS3gK2m0x2XuKJtyUN682806y/s9Aur24Cdr/G6RPtcBP1w8Y1K6qIrTZymk/aTZJLW7iBjx41AWt23IRpSO+jPgNIZDcdqlBqxOyv2Qu3L4Zwi9jai/E/t0gJDUiC2LhXmiF47EaerFAt52RLQ1rOvkOSRKH7/p3eonKxA8OXBsc4WGDGOczosFxTOJESnF/D/E0VUIx2blsdtx7xBU/CEIQ=")
        ?: "eHJpClZaWZJjFhrAcX5D/AMbRUkLfodBoLXp+gOFCA1jTqDNbnoap9hsc1uEo5j0SGQ3HapQasTsr9kLty+GcIvY2ovxP7dICQ1Igti4V5ovjhH1gFWlS373666Z97zov29e8y3AXF4Rc9gdu9aFRBvnll5CfJMcTfmihvYze5JiPMlufPUKb231/gGghWOzeH1jrB1t15sQrPnxOGIyaiZwj3IoiCS5gQNkl5Bpko+nIb5FZBXLKmvj2iCy8ZanOCcAQlvp8GmPCTuBnfyDuRHsyHV3im+8r3JVCKEWmY/nKgpiZ8+FC2bKa1+ituUp+7FyxFFm4CMwwI6G6e3rUV2RWk59+HPRL1PDdbHsdVOP/mTTdrP5qNaOjM8AvUqgJi0LtLdTzqYMXRFFPoNmH6hK1MLCJ4gRm93KpqLjhXCs4u0OA74fQdKXYjm5oZTSGCnEyE7nTjrvH68lTYKQCW9fX7jcDnT15/GUtLT8Fj11Y+cIzdY9fD9pdU2uoUhpFCxNXxjAZ3eEIpCQ6yNgNQlo5a0xZTYUdiauih36ozz/QjamFZ/broiMZb9kOHgwAxtFSQt+h0Ggten6A4UIDTE8LToYxpI4q2eBKZvIe+u3+Ys6MjnqldvVaqvQyN5x+yy49NKAirKJ157qR/SLc8UTi7Srdw6LphlR0oc/hSFBbnylemdE09GonMGZ5WdYRb3uWZUt7beMRXC6/7dS3gK2m0x2XuKJtyUN682806y/s9Aur24Cdr/G6RPtcBP1w8Y1K6qIrTZymk/aTZJLW7iBjx41AWt23IRpSO+jPgNIZDcdqlBqxOyv2Qu3L4Zwi9jai/E/t0gJDUiC2LhXmiF47EaerFAt52RLQ1rOvkOSRKH7/p3eonKxA8OXBsc4WGDGOczosFxTOJESnF/D/E0VUIx2blsdtx7xBU/CEIQ="
    set(value) {
        // The same built-in encoded string serves both as MMKV's default and after the elvis, so
        // the getter never returns null; defaultServer overwrites it with each non-empty response,
        // and adReqLog copies it into errorInfo when no extra is passed.
        MMKV.defaultMMKV().encode("serverConfig", value)
    }


// 首页原生广告
public var nativeAdHomeId: String
    get() = MMKV.defaultMMKV().decodeString(
        "nativeAdHomeId",
        if (debug) "ca-app-pub-3940256099942544/2247696110" else "ca-app-pub-XXXXXXXXXXXXXXXX/HOME_NATIVE_UNIT_3"
    ) ?: ""
    set(value) {
        // decodeString can still yield null, which the elvis turns into an empty string; the
        // default is chosen from debug at the time of each read.
        MMKV.defaultMMKV().encode("nativeAdHomeId", value)
    }
/**
 * An increment such as nativeAdHomeShowCount++ is a get followed by a set, two separate MMKV
 * calls.
 */
public var nativeAdHomeShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("nativeAdHomeShowCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("nativeAdHomeShowCount", value)
    }
public var nativeAdHomeClickedCount: Int
    get() = MMKV.defaultMMKV().decodeInt("nativeAdHomeClickedCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("nativeAdHomeClickedCount", value)
    }

// 连接前插屏广告
public var interstitialAdConnectId: String
    get() = MMKV.defaultMMKV().decodeString(
        "interstitialAdHomeId",
        if (debug) "ca-app-pub-3940256099942544/1033173712" else "ca-app-pub-XXXXXXXXXXXXXXXX/CONNECT_INTERSTITIAL_UNIT_3"
    ) ?: ""
    set(value) {
        // Stored under the key interstitialAdHomeId, so in storage this connect placement shares
        // the Home prefix with the two counters that follow.
        MMKV.defaultMMKV().encode("interstitialAdHomeId", value)
    }
public var interstitialAdHomeShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("interstitialAdHomeShowCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("interstitialAdHomeShowCount", value)
    }
public var interstitialAdHomeClickedCount: Int
    get() = MMKV.defaultMMKV().decodeInt("interstitialAdHomeClickedCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("interstitialAdHomeClickedCount", value)
    }

// 服务器原生广告
public var nativeAdServerId: String
    get() = MMKV.defaultMMKV().decodeString(
        "nativeAdServerId",
        if (debug) "ca-app-pub-3940256099942544/2247696110" else "ca-app-pub-XXXXXXXXXXXXXXXX/SERVER_NATIVE_UNIT_3"
    ) ?: ""
    set(value) {
        // Same pattern as the home native placement, under its own nativeAdServer keys.
        MMKV.defaultMMKV().encode("nativeAdServerId", value)
    }
public var nativeAdServerShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("nativeAdServerShowCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("nativeAdServerShowCount", value)
    }
public var nativeAdServerClickedCount: Int
    get() = MMKV.defaultMMKV().decodeInt("nativeAdServerClickedCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("nativeAdServerClickedCount", value)
    }

// 结果原生广告
public var nativeAdResultId: String
    get() = MMKV.defaultMMKV().decodeString(
        "nativeAdResultId",
        if (debug) "ca-app-pub-3940256099942544/2247696110" else "ca-app-pub-XXXXXXXXXXXXXXXX/RESULT_NATIVE_UNIT_3"
    ) ?: ""
    set(value) {
        // Same pattern again, under nativeAdResult keys.
        MMKV.defaultMMKV().encode("nativeAdResultId", value)
    }
public var nativeAdResultShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("nativeAdResultShowCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("nativeAdResultShowCount", value)
    }
public var nativeAdResultClickedCount: Int
    get() = MMKV.defaultMMKV().decodeInt("nativeAdResultClickedCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("nativeAdResultClickedCount", value)
    }

// 结果插屏广告
public var interstitialAdResultId: String
    get() = MMKV.defaultMMKV().decodeString(
        "interstitialAdResultId",
        if (debug) "ca-app-pub-3940256099942544/1033173712" else "ca-app-pub-XXXXXXXXXXXXXXXX/RESULT_INTERSTITIAL_UNIT"
    ) ?: ""
    set(value) {
        // Unlike the other id getters, the non-debug default here has no matching array above.
        MMKV.defaultMMKV().encode("interstitialAdResultId", value)
    }
public var interstitialAdResultShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("interstitialAdResultShowCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("interstitialAdResultShowCount", value)
    }
public var interstitialAdResultClickedCount: Int
    get() = MMKV.defaultMMKV().decodeInt("interstitialAdResultClickedCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("interstitialAdResultClickedCount", value)
    }

// open广告
public var openAdId: String
    get() = MMKV.defaultMMKV().decodeString(
        "openAdId",
        if (debug) "ca-app-pub-3940256099942544/3419835294" else "ca-app-pub-XXXXXXXXXXXXXXXX/OPEN_UNIT_3"
    ) ?: ""
    set(value) {
        // The open placement uses a different debug default from the native and interstitial ones.
        MMKV.defaultMMKV().encode("openAdId", value)
    }
public var openAdShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("openAdShowCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("openAdShowCount", value)
    }
public var openAdClickedCount: Int
    get() = MMKV.defaultMMKV().decodeInt("openAdClickedCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("openAdClickedCount", value)
    }

// 返回主页Loading插页广告
public var interstitialBackId: String
    get() = MMKV.defaultMMKV().decodeString(
        "interstitialLoadingId",
        if (debug) "ca-app-pub-3940256099942544/1033173712" else "ca-app-pub-XXXXXXXXXXXXXXXX/BACK_INTERSTITIAL_UNIT_3"
    ) ?: ""
    set(value) {
        // The back-to-home placement and its two counters are stored under interstitialLoading
        // keys, so code that reads MMKV directly must use those names.
        MMKV.defaultMMKV().encode("interstitialLoadingId", value)
    }
public var interstitialBackShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("interstitialLoadingShowCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("interstitialLoadingShowCount", value)
    }
public var interstitialBackClickedCount: Int
    get() = MMKV.defaultMMKV().decodeInt("interstitialLoadingClickedCount", 0)
    set(value) {
        MMKV.defaultMMKV().encode("interstitialLoadingClickedCount", value)
    }

// 启动插页广告
public var interstitialStartShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("interstitialStartShowCount", 0)
    set(value) {
        // Only a show count exists for this placement; there is no id or click counter for it.
        MMKV.defaultMMKV().encode("interstitialStartShowCount", value)
    }

// 结果页点击后退是否拦截
public var interstitialResultBackBlock: Boolean
    get() = MMKV.defaultMMKV().decodeBool("interstitialResultBackBlock", true)
    set(value) {
        // Starts true until something writes false.
        MMKV.defaultMMKV().encode("interstitialResultBackBlock", value)
    }

// 所有的广告展示次数
public var allAdShowCount: Int
    get() = MMKV.defaultMMKV().decodeInt("allAdShowCount", 0)
    set(value) {
        // Starts at 0.
        MMKV.defaultMMKV().encode("allAdShowCount", value)
    }

// 所有广告被点击的次数
public var allAdClickedCount: Int
    get() = MMKV.defaultMMKV().decodeInt("allAdClickedCount", 0)
    set(value) {
        // Starts at 0 and is kept separately from the server-supplied figure below.
        MMKV.defaultMMKV().encode("allAdClickedCount", value)
    }

// 所有广告被点击的次数，服务器下发
public var allAdClickedServerCount: Int
    get() = MMKV.defaultMMKV().decodeInt("allAdClickedServerCount", 50)
    set(value) {
        // Defaults to 50 until a value is written.
        MMKV.defaultMMKV().encode("allAdClickedServerCount", value)
    }

// 当前广告显示的天数
public var adShowCurrentDate: String?
    get() = MMKV.defaultMMKV().decodeString("adShowCurrentDate", "0")
    set(value) {
        // Defaults to the string "0" rather than null, so a comparison with a real date string
        // fails on first use.
        MMKV.defaultMMKV().encode("adShowCurrentDate", value)
    }

// 首次打开可拦截
public var foreverBlock: Boolean
    get() = MMKV.defaultMMKV().decodeBool("foreverBlock", true)
    set(value) {
        // Starts true until something writes false.
        MMKV.defaultMMKV().encode("foreverBlock", value)
    }

// 用户激活后第一次打开一次广告
public var userStatusLay: Long
    get() = MMKV.defaultMMKV().decodeLong("userStatusLay", 0L)
    set(value) {
        // Starts at 0L.
        MMKV.defaultMMKV().encode("userStatusLay", value)
    }

// 首次连接
public var firstConnect: Boolean
    get() = MMKV.defaultMMKV().decodeBool("firstConnect", true)
    set(value) {
        // Starts true until something writes false.
        MMKV.defaultMMKV().encode("firstConnect", value)
    }

// 连接之前注册状态
public var registerServerStatus: Boolean
    get() = MMKV.defaultMMKV().decodeBool("registerServerStatus", false)
    set(value) {
        // Starts false, the opposite of the first-time flags around it.
        MMKV.defaultMMKV().encode("registerServerStatus", value)
    }

// 首次配置
public var firstConfig: Boolean
    get() = MMKV.defaultMMKV().decodeBool("firstConfig", true)
    set(value) {
        // Starts true until something writes false.
        MMKV.defaultMMKV().encode("firstConfig", value)
    }

// 首次打开APP
public var firstOpen: Boolean
    get() = MMKV.defaultMMKV().decodeBool("firstOpen", true)
    set(value) {
        // Starts true until something writes false.
        MMKV.defaultMMKV().encode("firstOpen", value)
    }

// 上报日志
public var logAuPath: Boolean
    get() = MMKV.defaultMMKV().decodeBool("logAuPath", false)
    set(value) {
        // Starts false.
        MMKV.defaultMMKV().encode("logAuPath", value)
    }

// 域名路径，默认初始值
public var basePath: String?
    get() = MMKV.defaultMMKV().decodeString("basePath", "https://backend.example/api/")
    set(value) {
        // The default base ends with a slash and appInfo and defaultServer append endpoint names
        // directly, so a stored replacement must keep the trailing slash.
        MMKV.defaultMMKV().encode("basePath", value)
    }

// 记录出入包参数
public var referrerString: String?
    get() = MMKV.defaultMMKV().decodeString("referrerString", "")
    set(value) {
        // Copied into every log bean as referrer.
        MMKV.defaultMMKV().encode("referrerString", value)
    }

// 谷歌id
public var googleIdString: String?
    get() = MMKV.defaultMMKV().decodeString("googleIdString", "")
    set(value) {
        // Copied into every log bean as gId.
        MMKV.defaultMMKV().encode("googleIdString", value)
    }

// 用户唯一标识
public var aUserId: String?
    get() = MMKV.defaultMMKV().decodeString("aUserId", null)
    set(value) {
        // Starts null; the first adReqLog call stores a random UUID here, and every later event
        // reuses it.
        MMKV.defaultMMKV().encode("aUserId", value)
    }

// 是否限制广告跟踪
public var isLimitAdTracking: Boolean
    get() = MMKV.defaultMMKV().decodeBool("isLimitAdTrackingEnabled", false)
    set(value) {
        // Stored under isLimitAdTrackingEnabled; adReqLog sends it as the string "true" or
        // "false".
        MMKV.defaultMMKV().encode("isLimitAdTrackingEnabled", value)
    }

// 付费用户状态
public var payUserState: Boolean
    get() = MMKV.defaultMMKV().decodeBool("payUserState", true)
    set(value) {
        // Defaults to true when never written.
        MMKV.defaultMMKV().encode("payUserState", value)
    }

//倍数
public var multipleValue: Boolean
    get() = MMKV.defaultMMKV().decodeBool("multipleValue", true)
    set(value) {
        MMKV.defaultMMKV().encode("multipleValue", value)
    }

// 应用内切换状态
public var isAuto: Boolean
    get() = MMKV.defaultMMKV().decodeBool("isAuto", false)
    set(value) {
        MMKV.defaultMMKV().encode("isAuto", value)
    }

// 已评分
public var rated: Boolean
    get() = MMKV.defaultMMKV().decodeBool("rated", false)
    set(value) {
        MMKV.defaultMMKV().encode("rated", value)
    }

// 秒连延迟
public var waitInterval: Long
    get() = MMKV.defaultMMKV().decodeLong("waitInterval", 20000L)
    set(value) {
        // Defaults to 20000L when never written.
        MMKV.defaultMMKV().encode("waitInterval", value)
    }

// 用户激化状态
public var userInstallTime: Long
    get() = MMKV.defaultMMKV().decodeLong("userPayStatus", 0L)
    set(value) {
        // Stored under the key userPayStatus and defaults to 0L.
        MMKV.defaultMMKV().encode("userPayStatus", value)
    }

/**
 * 打点方法
 */
public fun String.adReqLog(
    target: String,
    adUnit: String? = null, adValue: AdValue? = null,
    extra: String? = null,
    respId: String? = null, respInfo: String? = null
) {
    // The receiver string becomes the event status and target becomes the position.
    val bean = AdLogBean()
    // Creates the id only once, so every event from one install carries the same aid.
    if (aUserId == null) {
        aUserId = UUID.randomUUID().toString()
    }
    bean.aid = aUserId
    bean.position = target
    bean.status = this
    bean.uid = adUnit
    // With no extra, errorInfo carries the stored serverConfig. For the ConnectPrepare event extra
    // goes into ips; for any other event it goes into errorInfo.
    if (extra == null) {
        bean.errorInfo = serverConfig
    } else {
        if (AppEventType.ConnectPrepare.name == this)
            bean.ips = extra
        else {
            bean.errorInfo = extra
        }
    }
    if (adUnit != null)
        bean.uid = adUnit
    // Precision, micros and the response fields are recorded only when an AdValue is passed;
    // respId and respInfo are ignored without one.
    if (adValue != null) {
        bean.iprecision = adValue.precisionType
        bean.micros = adValue.valueMicros
        if (respId != null)
            bean.responseId = respId
        if (respInfo != null) {
            bean.responseInfo = respInfo
        }
    }
    // Both flags are sent as the strings "true" or "false".
    bean.payUser = isPayUser().toString()
    bean.limitAd = (isLimitAdTracking).toString()
    bean.gId = googleIdString
    bean.referrer = referrerString
    // commonInfo fills the remaining fields and starts the upload; adReqLog returns before the
    // request finishes, because sending runs on a new thread.
    commonInfo(this, bean)


}

/**
 * Order matters: location and VPN fields must be set before deviceInfo, because deviceInfo calls
 * appInfo, which serializes and posts the bean.
 */
private fun commonInfo(eventName: String, bean: AdLogBean) {
    commonLocalInfo(eventName, bean)
    commonVpnInfo(eventName, bean)
    deviceInfo(eventName, bean)
}

/**
 * Any exception here, whether from decrypting, parsing or reading shareCode, is caught and ends
 * the copy, so fields already set stay and the rest remain unset.
 */
@Suppress("UNUSED_PARAMETER")
private fun commonLocalInfo(eventName: String, bean: AdLogBean) {
    val info: LocalInfo?
    try {
        info = Gson().fromJson(AesTools.decrypt(localInfo), LocalInfo::class.java)
        info?.let {
            bean.country = it.country
            bean.city = it.city
            bean.hostname = it.hostname
            bean.ip = it.ip
            if (adApp.isVpnConnected) {
                adApp.currentVpn?.let { currentVpn ->
                    bean.cip = currentVpn.shareCode!!.split("@")[1].split(":")[0]
                } ?: run {
                    bean.cip = it.ip
                }

            } else {
                bean.cip = it.ip
            }
            bean.region = it.region
            bean.org = it.org
            bean.postal = it.postal
            bean.timezone = it.timezone
        }
    } catch (e: Exception) {
    }

}

@Suppress("UNUSED_PARAMETER")
private fun commonVpnInfo(eventName: String, bean: AdLogBean) {
    // Uses the same host extraction for ipvpn but has no catch: a null shareCode, or one without
    // @, throws out through commonInfo to the adReqLog caller, and no upload happens.
    if (adApp.isVpnConnected) {
        adApp.currentVpn?.let { currentVpn ->
            bean.ipvpn = currentVpn.shareCode!!.split("@")[1].split(":")[0]
        }
    }

}

@Suppress("UNUSED_PARAMETER")
private fun deviceInfo(eventName: String, bean: AdLogBean) {
    // Taken from android.os.Build at send time, so they are never stored.
    bean.model = android.os.Build.MODEL
    bean.brand = android.os.Build.BRAND
    bean.androidVersionCode = android.os.Build.VERSION.RELEASE
    appInfo(eventName, bean)
}

@Suppress("UNUSED_PARAMETER")
private fun appInfo(eventName: String, bean: AdLogBean) {
    bean.pkg = adApp.packageName
    // appInfo runs last in the chain, so the bean is complete by the time it is serialized below.
    bean.appVersionCode = CommonUtils.getPackageVersionName(adApp)
    runCatching {
        // The raw thread only builds and subscribes the chain; the request runs on a newThread
        // scheduler and the callbacks run on the main thread. runCatching covers only the thread
        // start, while request failures reach the error callback and are only logged.
        thread {
            // The bean is sent as the form field log: fastjson output, then Base64 with DEFAULT
            // flags, which wraps lines every 76 characters.
            Rx2AndroidNetworking.post(basePath + "event.php")
                .addBodyParameter("log", Base64.encodeToString(
                    JSON.toJSONString(bean).toByteArray(), Base64.DEFAULT
                ))
                .build()
                .stringObservable
                .subscribeOn(Schedulers.newThread())
                .doOnNext {
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ log("Upload Log Success") }, { e: Throwable -> log(e.message.toString()) })

        }
    }

}


/**
 * 地理位置信息获取
 */
public fun getLocalNetInfo() {
    // Fetches public IP details from ipinfo.io; the filter drops an empty body, so localInfo keeps
    // its previous value in that case.
    thread {
        Rx2AndroidNetworking.get("https://ipinfo.io/json")
            .build()
            .stringObservable
            .subscribeOn(Schedulers.newThread())
            .filter { it.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Stored encrypted, on the main thread; commonLocalInfo expects this encrypted
                // form.
                localInfo = AesTools.encrypt(it)
            }, {
                // Failures are only logged, and localInfo stays unchanged.
                log("Exception : ${it.message}")
            })
    }

}

/**
 * Posts type=M to defaultServer.php under basePath; empty responses are dropped by the filter, so
 * serverConfig and the VPN list keep their last values.
 */
public fun defaultServer() {
    thread {
        Rx2AndroidNetworking.post(basePath + "defaultServer.php")
            .addBodyParameter("type", "M")
            .build()
            .stringObservable
            .filter { it.length > 0 }
            .subscribeOn(Schedulers.newThread())
            .doOnNext {
                // serverConfig is written before getVpnList is called; doOnNext runs on the
                // newThread scheduler, so this work happens off the main thread.
                serverConfig = it
                getVpnList()?.let { vpnList ->
                    if (vpnList.size > 1) {
                        // Sorted by weight, highest first: weights 1, 5, 3 become 5, 3, 1. A
                        // one-element list skips the sort, and a null result leaves vpnInfoList
                        // untouched.
                        vpnList.sortByDescending { bean ->
                            bean.weight
                        }
                    }
                    // clear followed by addAll replaces the contents in place, so anything holding
                    // this same list object sees the new entries.
                    adApp.vpnInfoList.clear()
                    adApp.vpnInfoList.addAll(vpnList)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            }, { it.message?.apply { log(this) } })
    }
}
