/*
 * Rewarded load outcome, naming the ad; a failure carries an Int code.
 */
package jp.obvanex.sdk.android.v2.rewarded

interface IRewardedLoadCallback {
    fun loaded(ad: Rewarded)

    fun failed(ad: Rewarded, errorCode: Int)
}
