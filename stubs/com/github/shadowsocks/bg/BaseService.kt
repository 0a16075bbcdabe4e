// Stand-in for the shadowsocks VPN core: the real tunnel is a device that cannot run here.
package com.github.shadowsocks.bg

object BaseService {
    /** Service states; callers index [values] by ordinal, so the order must not change. */
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }
}
