/*
 * Creates one WebView that is shared by a video view wrapper and a playable view. Load and show
 * requests go to a player event controller, which is built from the constructor's context and
 * callback.
 */
package jp.obvanex.sdk.android.v2.player

import android.content.Context
import android.webkit.WebView
import jp.obvanex.sdk.android.v2.advideoview.IVideoViewWrapper
import jp.obvanex.sdk.android.v2.advideoview.VideoViewWrapper
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdLoadCallback
import jp.obvanex.sdk.android.v2.fullscreenad.IFullScreenAdShowCallback
import jp.obvanex.sdk.android.v2.request.MaioRequest

class Player(
    context: Context,
    callback: IPlayerCallback
) : IPlayer {

    var eventController : IPlayerEventController
    private val playableView : PlayableView
    /**
     * Property initializers and the init block run in declaration order. So webView already exists
     * when VideoViewWrapper receives it, and again when init passes it to PlayableView.
     */
    private val webView = WebView(context)
    private val videoViewWrapper: IVideoViewWrapper = VideoViewWrapper(context, webView)

    init {
        eventController = PlayerEventController(context, callback)
        playableView = PlayableView(context, webView)
    }

    override fun load(
        request: MaioRequest,
        loadCallback: IFullScreenAdLoadCallback,
        callbacks: IPlayerCallback
    ) {
        // The controller receives only the request and the load callback.
        eventController.load(request, loadCallback)
    }

    override fun show(context: Context, showCallback: IFullScreenAdShowCallback) {
        eventController.show(showCallback)
    }
}
