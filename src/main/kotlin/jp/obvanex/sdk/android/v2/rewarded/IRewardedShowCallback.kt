/*
 * Rewarded display events, each naming the ad; rewarded adds the RewardData, and failed adds an
 * Int code.
 */
package jp.obvanex.sdk.android.v2.rewarded

import jp.obvanex.sdk.android.v2.rewarddata.RewardData

interface IRewardedShowCallback {
    fun opened(ad: Rewarded)

    fun closed(ad: Rewarded)

    fun rewarded(ad: Rewarded, reward: RewardData)

    fun clicked(ad: Rewarded)

    fun failed(ad: Rewarded, errorCode: Int)
}
