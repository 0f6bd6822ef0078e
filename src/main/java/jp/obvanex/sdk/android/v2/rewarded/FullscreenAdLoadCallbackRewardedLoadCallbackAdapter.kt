/*
 * Turns full-screen ad load events into rewarded load callbacks that carry the owning Rewarded.
 * Events are dropped while callback is null.
 */
package jp.obvanex.sdk.android.v2.rewarded

import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdLoadCallback

class FullscreenAdLoadCallbackRewardedLoadCallbackAdapter(private val rewarded: Rewarded) : IFullScreenAdLoadCallback {
    var callback: IRewardedLoadCallback? = null
    override fun onLoaded() {
        callback?.loaded(rewarded)
    }
    override fun onError(errorCode: ErrorCode) {
        // Only the code from errorCode is forwarded, not the ErrorCode object.
        callback?.failed(rewarded, errorCode.code)
    }
}
