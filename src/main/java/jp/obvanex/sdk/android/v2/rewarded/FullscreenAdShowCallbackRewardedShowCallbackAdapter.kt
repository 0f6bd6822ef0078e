/*
 * Relays each full-screen ad show event (opened, closed, reward, error and click) to a rewarded
 * show callback. Each call adds the Rewarded that this adapter was built for.
 */
package jp.obvanex.sdk.android.v2.rewarded

import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdShowCallback
import jp.obvanex.sdk.android.v2.rewarddata.RewardData

class FullscreenAdShowCallbackRewardedShowCallbackAdapter(private val rewarded: Rewarded) : IFullScreenAdShowCallback {
    /**
     * While this is null, every event is ignored by the safe calls below.
     */
    var callback: IRewardedShowCallback? = null
    override fun onOpened() {
        callback?.opened(rewarded)
    }
    override fun onClosed() {
        callback?.closed(rewarded)
    }
    override fun onReward(rewardData: RewardData) {
        // The reward data is passed on unchanged.
        callback?.rewarded(rewarded, rewardData)
    }
    override fun onError(errorCode: ErrorCode) {
        callback?.failed(rewarded, errorCode.code)
    }
    override fun onClicked() {
        callback?.clicked(rewarded)
    }
}
