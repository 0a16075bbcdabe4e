/*
 * Declares constants only, with no fields or behavior; their meaning comes entirely from whatever
 * code compares against them.
 */
package com.github.prirara.ad

enum class AdsControlEvent {
    HomeInterstitialClose,
    HomeInterstitialTimeOutClose,
    HomeInterstitialShow,
    HomeInterstitialLoad,
    BackInterstitialClose,
    LoadingInterstitialLoad,
    ResultBackInterstitialClose,

    StartOpenAdShow,
    StartOpenAdClose,

    BackInterstitialShow,
    ServerListUpdate,

    ConnectPrepare,
}
