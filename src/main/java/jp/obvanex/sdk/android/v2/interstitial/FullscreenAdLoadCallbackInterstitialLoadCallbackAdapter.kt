/*
 * Forwards FullScreenAd load results to an IInterstitialLoadCallback, passing the owning
 * Interstitial and only the numeric error code. Events are dropped while callback is null.
 */
package jp.obvanex.sdk.android.v2.interstitial

import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdLoadCallback

class FullscreenAdLoadCallbackInterstitialLoadCallbackAdapter(private val interstitial: Interstitial) : IFullScreenAdLoadCallback {

    var callback: IInterstitialLoadCallback? = null

    override fun onError(errorCode: ErrorCode) {
        callback?.failed(interstitial, errorCode.code)
    }

    override fun onLoaded() {
        callback?.loaded(interstitial)
    }
}
