// Stand-in for MMKV: the served library's native part has no build for a desktop JVM. The same
// calls, kept in the app's SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores values in the SharedPreferences file "mmkv" and commits each write at once; unlike MMKV,
 * no data is kept under the path initialize returns.
 */
class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    companion object {
        private var default: MMKV? = null

        @JvmStatic
        fun initialize(context: Context): String {
            default = MMKV(context.getSharedPreferences("mmkv", Context.MODE_PRIVATE))
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = default ?: throw IllegalStateException("MMKV.initialize() not called")
    }
}
