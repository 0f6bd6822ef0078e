// Stand-in for the obvanex ad SDK's ad fetching (jp.obvanex.sdk.android.v2): there is no ad
// server here, so every load ends in noFill (posted on the main thread, as a fetch would answer)
// and there is never anything to show.
package jp.obvanex.sdk.android.v2.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdLoadCallback
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdShowCallback
import jp.obvanex.sdk.android.v2.request.MaioRequest

class PlayerEventController(context: Context, private val callback: IPlayerCallback) : IPlayerEventController {
    override fun load(request: MaioRequest, loadCallback: IFullScreenAdLoadCallback) {
        Handler(Looper.getMainLooper()).post { callback.onError(ErrorCode.noFill) }
    }

    override fun show(showCallback: IFullScreenAdShowCallback) {
        showCallback.onError(ErrorCode.notReadyYet)
    }
}
