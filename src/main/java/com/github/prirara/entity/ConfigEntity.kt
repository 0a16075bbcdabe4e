/*
 * Serializable ad settings. Every field but fbId and closeVersions is nullable with a default, so
 * only those two must be passed.
 */
package com.github.prirara.entity

import java.io.Serializable

data class ConfigEntity(
    var interCoverRate: Int? = 0,
    var nativeCoverRate: Int? = 0,
    var interval: Long? = -1L,
    var clickLimit: Int? = -1,
    var showLimit: Int? = -1,
    var fbId: String,
    var closeAd: Boolean? = false,
    var closeVersions: ArrayList<String>,
    var refreshTime: Long? = 30L,
    var closeInter: Boolean? = true

) : Serializable
