/*
 * Holds one reported event as mutable nullable properties with no constructor arguments. A caller
 * sets only the fields that apply, and any field left unset stays null. The device, app and
 * network fields sit beside the ad fields in the same flat object.
 */
package com.github.prirara.entity

/**
 * One reported event, sent as JSON to the backend's event.php.
 */
class AdLogBean {
    var aid: String? = null
    var position: String? = null
    var status: String? = null
    var uid: String? = null
    var errorInfo: String? = null
    var ips: String? = null
    var iprecision: Int? = null
    var micros: Long? = null
    var responseId: String? = null
    var responseInfo: String? = null
    var payUser: String? = null
    var limitAd: String? = null
    var gId: String? = null
    var referrer: String? = null
    var country: String? = null
    var city: String? = null
    var hostname: String? = null
    var ip: String? = null
    var cip: String? = null
    var region: String? = null
    var org: String? = null
    var postal: String? = null
    var timezone: String? = null
    var ipvpn: String? = null
    var model: String? = null
    var brand: String? = null
    var androidVersionCode: String? = null
    var pkg: String? = null
    var appVersionCode: String? = null
}
