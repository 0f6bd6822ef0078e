/*
 * Wraps an IFullScreenAd as an interstitial by attaching adapters that redirect its load and show
 * events to interstitial callbacks.
 */
package jp.obvanex.sdk.android.v2.interstitial

import android.content.Context
import jp.obvanex.sdk.android.v2.fullscreenad.FullScreenAd
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAd
import jp.obvanex.sdk.android.v2.request.MaioRequest

class Interstitial(
    private val fullScreenAd: IFullScreenAd,
    interstitialLoadCallback: IInterstitialLoadCallback) {

    /**
     * Runs before create calls load, so loadCallback is already set when any load error needs it.
     */
    init {
        val adapter = FullscreenAdLoadCallbackInterstitialLoadCallbackAdapter(this)
        adapter.callback = interstitialLoadCallback
        fullScreenAd.loadCallback = adapter
    }

    fun show(context: Context, callback: IInterstitialShowCallback?) {
        // Each show call gets a fresh adapter carrying that call's callback. Even a null callback
        // is wrapped, so FullScreenAd's non-null check passes.
        val showAdapter = FullscreenAdShowCallbackInterstitialShowCallbackAdapter(this)
        showAdapter.callback = callback
        fullScreenAd.show(context, showAdapter)
    }

    companion object {
        @JvmStatic
        fun create(request: MaioRequest, context: Context, callback: IInterstitialLoadCallback): Interstitial {
            val fullscreenAd: IFullScreenAd = FullScreenAd(request)
            val interstitial = Interstitial(fullscreenAd, callback)
            fullscreenAd.load(context, request)
            return interstitial
        }
    }
}
