package com.github.prirara.entity

/**
 * One server of the list: name is "City-Host", shareCode an ss:// link, a higher weight is picked
 * more often.
 */
data class VpnInfoEntity(
    var name: String? = null,
    var shareCode: String? = null,
    var weight: Int = 1,
    var countryCode: String? = null,
    var selected: Boolean = false
)
