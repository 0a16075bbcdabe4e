// Stand-in for the shadowsocks VPN core: the real tunnel is a device that cannot run here.
package com.github.shadowsocks.aidl

/** Rates are bytes per second, totals are bytes since the connection started. */
data class TrafficStats(
    val rxRate: Long = 0L,
    val rxTotal: Long = 0L,
    val txRate: Long = 0L,
    val txTotal: Long = 0L,
)
