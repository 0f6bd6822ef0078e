/*
 * Contract for a full-screen ad: a settable load callback, a load from a context and request, and
 * a show whose callback may be null.
 */
package jp.obvanex.sdk.android.v2.fullscreenad

import android.content.Context
import jp.obvanex.sdk.android.v2.request.MaioRequest

/** A full-screen ad that Interstitial and Rewarded load and show. */
interface IFullScreenAd {
    var loadCallback: IFullScreenAdLoadCallback

    fun load(context: Context, request: MaioRequest)

    fun show(context: Context, callback: IFullScreenAdShowCallback?)
}
