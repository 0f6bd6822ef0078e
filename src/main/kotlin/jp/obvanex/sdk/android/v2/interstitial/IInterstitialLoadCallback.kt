/*
 * Interstitial load outcome, naming the ad; a failure carries a plain Int code.
 */
package jp.obvanex.sdk.android.v2.interstitial

interface IInterstitialLoadCallback {
    fun loaded(ad: Interstitial)

    fun failed(ad: Interstitial, errorCode: Int)
}
