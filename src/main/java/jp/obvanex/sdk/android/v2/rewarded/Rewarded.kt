/*
 * The companion's load builds a FullScreenAd, wraps it in a Rewarded that installs a load adapter,
 * and then starts loading. Each show call wraps the caller's show callback in a new adapter before
 * handing it to the ad.
 */
package jp.obvanex.sdk.android.v2.rewarded

import android.content.Context
import jp.obvanex.sdk.android.v2.fullscreenad.FullScreenAd
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAd
import jp.obvanex.sdk.android.v2.request.MaioRequest

class Rewarded(private val fullScreenAd: IFullScreenAd, rewardedLoadCallback: IRewardedLoadCallback) {

    init {
        val adapter = FullscreenAdLoadCallbackRewardedLoadCallbackAdapter(this)
        adapter.callback = rewardedLoadCallback
        // The adapter is installed during construction, and load starts only afterwards, so load
        // events find it in place.
        fullScreenAd.loadCallback = adapter
    }

    fun show(context: Context, callback: IRewardedShowCallback?) {
        val adapter = FullscreenAdShowCallbackRewardedShowCallbackAdapter(this)
        // A null callback is accepted, and its show events then go nowhere.
        adapter.callback = callback
        fullScreenAd.show(context, adapter)
    }

    companion object {
        @JvmStatic
        fun load(request: MaioRequest, context: Context, callback: IRewardedLoadCallback): Rewarded {
            val ad: IFullScreenAd = FullScreenAd(request)
            val rewarded = Rewarded(ad, callback)
            ad.load(context, request)
            return rewarded
        }
    }
}
