// Stand-in for the shadowsocks VPN core: the real tunnel is a device that cannot run here.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    /** Ordinal of the current [com.github.shadowsocks.bg.BaseService.State]. */
    val state: Int
}
