/*
 * Names app events, each built with a string that mirrors its constant name.
 */
package com.github.prirara.ad

/**
 * eventName is a plain constructor parameter, not a val, so a constant keeps no copy of its string
 * and callers cannot read it.
 */
enum class AppEventType(eventName:String){
    ReqAds("RequestAds"),
    AdsValue("AdsShowValue"),

    ReqAdsSuccess("RequestAdsSuccess"),
    ReqAdsFailure("RequestAdsFailure"),


    ConnectedSuccess("ConnectedSuccess"),
    ConnectedStop("ConnectedStop"),
    ConnectedFailure("ConnectedFailure"),

    ConnectPrepare("ConnectPrepare"),


    InitDefaultVPN(
        "InitDefaultVPN"
    ),



    AdsShow("AdsShow"),
    AdsLoad("AdsLoad"),
    AdsClicked("AdsClicked"),


    LaunchApp("LaunchApp"),
    ReLaunch("ReLaunch")

}
