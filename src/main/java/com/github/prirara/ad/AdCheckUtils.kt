/*
 * Decides per ad position whether an ad may be shown, using daily show and click counters, empty
 * ad unit ids and a global cap. checkAdsBlockState maps an event name to its check; addShowCount
 * and addClickedCount bump the matching position counter plus the overall total;
 * checkAdCurrentDate zeroes the counters when the yyyy-MM-dd date changes. checkAdCurrentDate
 * should run before the checks so yesterday's counts don't block today.
 */
package com.github.prirara.ad

import com.github.prirara.util.DateUtils

/**
 * Returns true when the ad must not be shown; an unknown event name falls back to the global check
 * alone, so no per-position limit or empty id blocks it.
 */
fun checkAdsBlockState(event: String): Boolean {
      return when (event) {
            AdsPositionEvent.StartOpenEvent.eventName -> {
                  checkStartOpenBlock()
            }
            AdsPositionEvent.BackInterstitialEvent.eventName -> {
                  checkBackInterstitialBlock()
            }
            AdsPositionEvent.HomeInterstitialEvent.eventName -> {
                  checkHomeInterstitialBlock()
            }
            AdsPositionEvent.ResultBackInterstitial.eventName -> {
                  checkResultInterstitialBlock()
            }
            AdsPositionEvent.HomeNativeEvent.eventName -> {
                  checkHomeNativeBlock()
            }
            AdsPositionEvent.ResultNativeEvent.eventName -> {
                  checkResultNativeBlock()
            }
            AdsPositionEvent.ServerNativeEvent.eventName -> {
                  checkServerNativeBlock()
            }
            else -> {
                  checkAllAdsBlock()
            }
      }
}

/**
 * Limits use strict greater-than: at 10 shows, 10 > 10 is false, so an 11th show is allowed and
 * blocking starts at 11; clicks block from 4.
 */
private fun checkHomeNativeBlock(): Boolean {
      return nativeAdHomeShowCount > DefaultShowCount || nativeAdHomeClickedCount > DefaultClickCount ||
                  checkAllAdsBlock() || nativeAdHomeId.isEmpty()
}

private fun checkServerNativeBlock(): Boolean {
      return nativeAdServerShowCount > DefaultShowCount || nativeAdServerClickedCount > DefaultClickCount ||
                  checkAllAdsBlock() || nativeAdServerId.isEmpty()
}

private fun checkResultNativeBlock(): Boolean {
      return nativeAdResultShowCount > DefaultShowCount || nativeAdResultClickedCount > DefaultClickCount ||
                  checkAllAdsBlock() || nativeAdResultId.isEmpty()
}

/**
 * This position doubles both limits, blocking only above 20 shows or 6 clicks.
 */
private fun checkHomeInterstitialBlock(): Boolean {
      return interstitialAdHomeShowCount > DefaultShowCount * 2
                  || interstitialAdHomeClickedCount > DefaultClickCount * 2 || checkAllAdsBlock() ||
                  interstitialAdConnectId.isEmpty()
}

private fun checkBackInterstitialBlock(): Boolean {
      return interstitialBackShowCount > DefaultShowCount
                  || interstitialBackClickedCount > DefaultClickCount
                  || checkAllAdsBlock() || interstitialBackId.isEmpty()
}

private fun checkStartOpenBlock(): Boolean {
      return openAdShowCount > DefaultShowCount
                  || openAdClickedCount > DefaultClickCount
                  || checkAllAdsBlock() || openAdId.isEmpty()
}

private fun checkResultInterstitialBlock(): Boolean {
      // This position also has its own extra flag, interstitialBackBlock is not it; it checks
      // interstitialResultBackBlock.
      return interstitialAdResultShowCount > DefaultShowCount || interstitialAdResultClickedCount > DefaultClickCount ||
                  checkAllAdsBlock() || interstitialResultBackBlock || interstitialAdResultId.isEmpty()
}

private fun checkAllAdsBlock(): Boolean {
      // Applies to every position. It compares the total shown today with
      // allAdClickedServerCount, and the total clicks with DefaultShowCount, so more than 10
      // total clicks block all ads.
      return allAdShowCount > allAdClickedServerCount || allAdClickedCount > DefaultShowCount
}

const val DefaultShowCount = 10

const val DefaultClickCount = 3

/**
 * allAdShowCount is incremented for every call, even with an unknown event name, so the global cap
 * counts all shows; only the seven known names also bump a position counter.
 */
fun addShowCount(event: String) {
      if (event == AdsPositionEvent.StartOpenEvent.eventName) {
            openAdShowCount = openAdShowCount + 1
      } else if (event == AdsPositionEvent.BackInterstitialEvent.eventName) {
            interstitialBackShowCount = interstitialBackShowCount + 1
      } else if (event == AdsPositionEvent.HomeInterstitialEvent.eventName) {
            interstitialAdHomeShowCount = interstitialAdHomeShowCount + 1
      } else if (event == AdsPositionEvent.ResultBackInterstitial.eventName) {
            interstitialAdResultShowCount = interstitialAdResultShowCount + 1
      } else if (event == AdsPositionEvent.HomeNativeEvent.eventName) {
            nativeAdHomeShowCount = nativeAdHomeShowCount + 1
      } else if (event == AdsPositionEvent.ResultNativeEvent.eventName) {
            nativeAdResultShowCount = nativeAdResultShowCount + 1
      } else if (event == AdsPositionEvent.ServerNativeEvent.eventName) {
            nativeAdServerShowCount = nativeAdServerShowCount + 1
      }
      allAdShowCount = allAdShowCount + 1
}

/**
 * As with shows, allAdClickedCount grows on every call, so clicks on any position count toward the
 * global click cap.
 */
fun addClickedCount(event: String) {
      if (event == AdsPositionEvent.StartOpenEvent.eventName) {
            openAdClickedCount = openAdClickedCount + 1
      } else if (event == AdsPositionEvent.BackInterstitialEvent.eventName) {
            interstitialBackClickedCount = interstitialBackClickedCount + 1
      } else if (event == AdsPositionEvent.HomeInterstitialEvent.eventName) {
            interstitialAdHomeClickedCount = interstitialAdHomeClickedCount + 1
      } else if (event == AdsPositionEvent.ResultBackInterstitial.eventName) {
            interstitialAdResultClickedCount = interstitialAdResultClickedCount + 1
      } else if (event == AdsPositionEvent.HomeNativeEvent.eventName) {
            nativeAdHomeClickedCount = nativeAdHomeClickedCount + 1
      } else if (event == AdsPositionEvent.ResultNativeEvent.eventName) {
            nativeAdResultClickedCount = nativeAdResultClickedCount + 1
      } else if (event == AdsPositionEvent.ServerNativeEvent.eventName) {
            nativeAdServerClickedCount = nativeAdServerClickedCount + 1
      }
      allAdClickedCount = allAdClickedCount + 1
}

/**
 * Compares the stored date string with today's; on a change every per-position counter and
 * allAdShowCount go back to 0.
 */
fun checkAdCurrentDate() {
      if (currentDate() != adShowCurrentDate) {
            adShowCurrentDate = currentDate()
            nativeAdHomeShowCount = 0
            nativeAdHomeClickedCount = 0
            interstitialAdHomeShowCount = 0
            interstitialAdHomeClickedCount = 0
            nativeAdServerShowCount = 0
            nativeAdServerClickedCount = 0
            nativeAdResultShowCount = 0
            nativeAdResultClickedCount = 0
            interstitialAdResultShowCount = 0
            interstitialAdResultClickedCount = 0
            openAdShowCount = 0
            openAdClickedCount = 0
            interstitialBackShowCount = 0
            interstitialBackClickedCount = 0
            interstitialStartShowCount = 0
            allAdShowCount = 0
            // With foreverBlock set, the return skips clearing allAdClickedCount, so the total
            // clicks carry across days; once above 10 they keep checkAllAdsBlock true and block
            // every position.
            if (foreverBlock) return
            allAdClickedCount = 0
      }
}

/**
 * The day boundary comes from this string, so counters reset on the first call after the date
 * string changes, not at a fixed time.
 */
private fun currentDate(): String {
      return DateUtils.longToString(System.currentTimeMillis(), "yyyy-MM-dd")
}
