/*
 * Reports a shown ad's opening, closing, clicks, earned reward with its RewardData, and failures
 * as an ErrorCode.
 */
package jp.obvanex.sdk.android.v2.fullscreenad

import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import jp.obvanex.sdk.android.v2.rewarddata.RewardData

interface IFullScreenAdShowCallback {
    fun onOpened()

    fun onClosed()

    fun onClicked()

    fun onReward(rewardData: RewardData)

    fun onError(errorCode: ErrorCode)
}
