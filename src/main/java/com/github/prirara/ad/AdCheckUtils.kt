package com.github.prirara.ad

import com.github.prirara.util.DateUtils

/**
 * Returns true when the ad for this position must not be shown. Unknown event names use only the
 * global check.
 */
fun checkAdsBlockState(event: String): Boolean {
      return when (event) {
            AdsPositionEvent.StartOpenEvent.getEventName() -> {
                  checkStartOpenBlock()
            }
            AdsPositionEvent.BackInterstitialEvent.getEventName() -> {
                  checkBackInterstitialBlock()
            }
            AdsPositionEvent.HomeInterstitialEvent.getEventName() -> {
                  checkHomeInterstitialBlock()
            }
            AdsPositionEvent.ResultBackInterstitial.getEventName() -> {
                  checkResultInterstitialBlock()
            }
            AdsPositionEvent.HomeNativeEvent.getEventName() -> {
                  checkHomeNativeBlock()
            }
            AdsPositionEvent.ResultNativeEvent.getEventName() -> {
                  checkResultNativeBlock()
            }
            AdsPositionEvent.ServerNativeEvent.getEventName() -> {
                  checkServerNativeBlock()
            }
            else -> {
                  checkAllAdsBlock()
            }
      }
}

private fun checkHomeNativeBlock(): Boolean {
      // The limits use ">", so with a count of 10 shows one more is still allowed: 11 shows or 4
      // clicks per day per position. A position with an empty ad id is always blocked.
      return getNativeAdHomeShowCount() > DefaultShowCount || getNativeAdHomeClickedCount() > DefaultClickCount ||
                  checkAllAdsBlock() || getNativeAdHomeId().isEmpty()
}

private fun checkServerNativeBlock(): Boolean {
      return getNativeAdServerShowCount() > DefaultShowCount || getNativeAdServerClickedCount() > DefaultClickCount ||
                  checkAllAdsBlock() || getNativeAdServerId().isEmpty()
}

private fun checkResultNativeBlock(): Boolean {
      return getNativeAdResultShowCount() > DefaultShowCount || getNativeAdResultClickedCount() > DefaultClickCount ||
                  checkAllAdsBlock() || getNativeAdResultId().isEmpty()
}

private fun checkHomeInterstitialBlock(): Boolean {
      // Home interstitials get double limits: blocked after 21 shows or 7 clicks in a day.
      return getInterstitialAdHomeShowCount() > DefaultShowCount * 2
                  || getInterstitialAdHomeClickedCount() > DefaultClickCount * 2 || checkAllAdsBlock() ||
                  getInterstitialAdConnectId().isEmpty()
}

private fun checkBackInterstitialBlock(): Boolean {
      return getInterstitialBackShowCount() > DefaultShowCount
                  || getInterstitialBackClickedCount() > DefaultClickCount
                  || checkAllAdsBlock() || getInterstitialBackId().isEmpty()
}

private fun checkStartOpenBlock(): Boolean {
      return getOpenAdShowCount() > DefaultShowCount
                  || getOpenAdClickedCount() > DefaultClickCount
                  || checkAllAdsBlock() || getOpenAdId().isEmpty()
}

private fun checkResultInterstitialBlock(): Boolean {
      // This position also has its own extra flag, getInterstitialBackBlock is not it; it checks
      // getInterstitialResultBackBlock.
      return getInterstitialAdResultShowCount() > DefaultShowCount || getInterstitialAdResultClickedCount() > DefaultClickCount ||
                  checkAllAdsBlock() || getInterstitialResultBackBlock() || getInterstitialAdResultId().isEmpty()
}

private fun checkAllAdsBlock(): Boolean {
      // Applies to every position. It compares the total shown today with
      // getAllAdClickedServerCount(), and the total clicks with DefaultShowCount, so more than 10
      // total clicks block all ads.
      return getAllAdShowCount() > getAllAdClickedServerCount() || getAllAdClickedCount() > DefaultShowCount
}

const val DefaultShowCount = 10

const val DefaultClickCount = 3

/**
 * The total show count is raised for every event, including names that match no position.
 */
fun addShowCount(event: String) {
      if (event == AdsPositionEvent.StartOpenEvent.getEventName()) {
            setOpenAdShowCount(getOpenAdShowCount() + 1)
      } else if (event == AdsPositionEvent.BackInterstitialEvent.getEventName()) {
            setInterstitialBackShowCount(getInterstitialBackShowCount() + 1)
      } else if (event == AdsPositionEvent.HomeInterstitialEvent.getEventName()) {
            setInterstitialAdHomeShowCount(getInterstitialAdHomeShowCount() + 1)
      } else if (event == AdsPositionEvent.ResultBackInterstitial.getEventName()) {
            setInterstitialAdResultShowCount(getInterstitialAdResultShowCount() + 1)
      } else if (event == AdsPositionEvent.HomeNativeEvent.getEventName()) {
            setNativeAdHomeShowCount(getNativeAdHomeShowCount() + 1)
      } else if (event == AdsPositionEvent.ResultNativeEvent.getEventName()) {
            setNativeAdResultShowCount(getNativeAdResultShowCount() + 1)
      } else if (event == AdsPositionEvent.ServerNativeEvent.getEventName()) {
            setNativeAdServerShowCount(getNativeAdServerShowCount() + 1)
      }
      setAllAdShowCount(getAllAdShowCount() + 1)
}

/**
 * Like addShowCount, the total click count is raised for every event, whether or not the name
 * matches a position.
 */
fun addClickedCount(event: String) {
      if (event == AdsPositionEvent.StartOpenEvent.getEventName()) {
            setOpenAdClickedCount(getOpenAdClickedCount() + 1)
      } else if (event == AdsPositionEvent.BackInterstitialEvent.getEventName()) {
            setInterstitialBackClickedCount(getInterstitialBackClickedCount() + 1)
      } else if (event == AdsPositionEvent.HomeInterstitialEvent.getEventName()) {
            setInterstitialAdHomeClickedCount(getInterstitialAdHomeClickedCount() + 1)
      } else if (event == AdsPositionEvent.ResultBackInterstitial.getEventName()) {
            setInterstitialAdResultClickedCount(getInterstitialAdResultClickedCount() + 1)
      } else if (event == AdsPositionEvent.HomeNativeEvent.getEventName()) {
            setNativeAdHomeClickedCount(getNativeAdHomeClickedCount() + 1)
      } else if (event == AdsPositionEvent.ResultNativeEvent.getEventName()) {
            setNativeAdResultClickedCount(getNativeAdResultClickedCount() + 1)
      } else if (event == AdsPositionEvent.ServerNativeEvent.getEventName()) {
            setNativeAdServerClickedCount(getNativeAdServerClickedCount() + 1)
      }
      setAllAdClickedCount(getAllAdClickedCount() + 1)
}

/**
 * Resets the per-position counters when the formatted date differs from the stored one. Any change
 * of date triggers this, including a clock set backwards.
 */
fun checkAdCurrentDate() {
      if (currentDate() != getAdShowCurrentDate()) {
            setAdShowCurrentDate(currentDate())
            setNativeAdHomeShowCount(0)
            setNativeAdHomeClickedCount(0)
            setInterstitialAdHomeShowCount(0)
            setInterstitialAdHomeClickedCount(0)
            setNativeAdServerShowCount(0)
            setNativeAdServerClickedCount(0)
            setNativeAdResultShowCount(0)
            setNativeAdResultClickedCount(0)
            setInterstitialAdResultShowCount(0)
            setInterstitialAdResultClickedCount(0)
            setOpenAdShowCount(0)
            setOpenAdClickedCount(0)
            setInterstitialBackShowCount(0)
            setInterstitialBackClickedCount(0)
            setInterstitialStartShowCount(0)
            setAllAdShowCount(0)
            // Under a forever block, the total click count is kept across days, so
            // checkAllAdsBlock keeps blocking. Moving this return below the next line would end
            // that block at midnight.
            if (getForeverBlock()) return
            setAllAdClickedCount(0)
      }
}

private fun currentDate(): String {
      // Uses the device clock, so the day boundary follows the device time.
      return DateUtils.longToString(System.currentTimeMillis(), "yyyy-MM-dd")
}
