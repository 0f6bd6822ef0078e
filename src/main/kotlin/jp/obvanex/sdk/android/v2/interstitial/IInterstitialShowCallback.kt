/*
 * Interstitial display events, each naming the ad; a failure carries an Int code.
 */
package jp.obvanex.sdk.android.v2.interstitial

interface IInterstitialShowCallback {
    fun opened(ad: Interstitial)

    fun closed(ad: Interstitial)

    fun clicked(ad: Interstitial)

    fun failed(ad: Interstitial, errorCode: Int)
}
