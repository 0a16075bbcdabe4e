/*
 * Holds ad unit IDs for each placement, which start empty, plus display flags and a show count
 * that defaults to 50.
 */
package com.github.prirara.entity

class AdUnitBean {
    var nativeResultCache = false
    var mainNativeId: String = ""
    var homeInterstitialId: String = ""
    var serverNativeId: String = ""
    var resultNativeId: String = ""
    var resultInterstitialId: String = ""
    var openId: String = ""
    var loadingInterstitialId: String = ""
    var startInterstitialId: String = ""
    var interstitialResultBackBlock = true
    var allShowCount: Int = 50
    var foreverBlock: Boolean = true
}
