/*
 * Turns FullScreenAd show events into IInterstitialShowCallback calls tagged with the owning
 * Interstitial, reducing each error to its numeric code. Reward data has no interstitial
 * counterpart.
 */
package jp.obvanex.sdk.android.v2.interstitial

import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdShowCallback
import jp.obvanex.sdk.android.v2.rewarddata.RewardData

class FullscreenAdShowCallbackInterstitialShowCallbackAdapter(private val interstitial: Interstitial) : IFullScreenAdShowCallback {

    /**
     * While this is null, every event is silently dropped, because each forward uses a safe call.
     */
    var callback: IInterstitialShowCallback? = null

    override fun onError(errorCode: ErrorCode) {
        callback?.failed(interstitial, errorCode.code)
    }

    override fun onReward(rewardData: RewardData) {
        // unused
    }

    override fun onClicked() {
        callback?.clicked(interstitial)
    }

    override fun onOpened() {
        callback?.opened(interstitial)
    }

    override fun onClosed() {
        callback?.closed(interstitial)
    }

}
