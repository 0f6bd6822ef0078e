/*
 * Unlike IPlayer, load takes only the full-screen load callback, and show needs no Context, just
 * the show callback.
 */
package jp.obvanex.sdk.android.v2.player

import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdLoadCallback
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdShowCallback
import jp.obvanex.sdk.android.v2.request.MaioRequest

/** Fetches the ad for a request and runs its display. */
interface IPlayerEventController {
    fun load(request: MaioRequest, loadCallback: IFullScreenAdLoadCallback)

    fun show(showCallback: IFullScreenAdShowCallback)
}
