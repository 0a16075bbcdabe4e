/*
 * Pairs each constant with a readable eventName label set by hand, so a label need not follow its
 * constant's name, as BackInterstitialEvent carrying "Loading Interstitial" shows.
 */
package com.github.prirara.ad

enum class AdsPositionEvent(val eventName:String){
    StartOpenEvent("Start Open"),
    StartInterstitialEvent("Start Interstitial"),
    BackInterstitialEvent("Loading Interstitial"),
    HomeInterstitialEvent("VPN Connected Interstitial"),
    ResultBackInterstitial("Result Back Interstitial"),
    ResultNativeEvent("Result Native"),
    HomeNativeEvent("Home Native"),
    ServerNativeEvent("Server Native"),
    HomeVPN("Home VPN"),
    FirstOpen("First Open"),
    OpenApp("Open App")



}
