/*
 * Player contract: load gets the request with both the full-screen load callback and the player's
 * own callback, and show needs a Context.
 */
package jp.obvanex.sdk.android.v2.player

import android.content.Context
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdLoadCallback
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdShowCallback
import jp.obvanex.sdk.android.v2.request.MaioRequest

interface IPlayer {
    fun load(request: MaioRequest, loadCallback: IFullScreenAdLoadCallback, callbacks: IPlayerCallback)

    fun show(context: Context, showCallback: IFullScreenAdShowCallback)
}
