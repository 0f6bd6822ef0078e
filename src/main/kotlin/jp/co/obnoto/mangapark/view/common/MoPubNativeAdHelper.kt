/*
 * load returns Maybe.empty, which completes with no value, so doOnSuccess never sets adView and
 * subscribers get only onComplete; loadAd simply calls load.
 */
package jp.co.obnoto.mangapark.view.common

import android.content.Context
import android.view.View
import io.reactivex.Maybe
import jp.co.obnoto.mangapark.data.model.DeviceIdentifiers

/**
 * Stand-in for the native ad loading of the ad network (an ad service is not rebuilt): a load
 * answers no fill, so [adView] stays null and the end page's ad slot stays empty.
 */
class MoPubNativeAdHelper(val adUnit: DeviceIdentifiers.AdUnit) {
    var adView: View? = null
        private set

    fun load(context: Context): Maybe<View> = Maybe.empty<View>().doOnSuccess { adView = it }

    fun loadAd(context: Context): Maybe<View> = load(context)
}
