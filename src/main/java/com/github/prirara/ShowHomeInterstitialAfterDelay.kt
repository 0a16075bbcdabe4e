/*
 * After a 500 ms delay, stores this activity as HomeInterManager's showActivity, then posts
 * HomeInterstitialClose on the default EventBus.
 */
package com.github.prirara

import com.github.prirara.ad.AdsControlEvent
import com.github.prirara.ad.manager.HomeInterManager
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

suspend fun MainActivity.showHomeInterstitialAfterDelay() {
    delay(500)
    HomeInterManager.get().showActivity = this
    EventBus.getDefault().post(AdsControlEvent.HomeInterstitialClose)
}
