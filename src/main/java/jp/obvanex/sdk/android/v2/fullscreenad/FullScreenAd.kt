/*
 * Drives one full-screen ad through loading and a single show. load checks the zone id, OS support
 * and the network, then hands the request to a new Player. The Player reports back through
 * onLoaded and onError, which set the loaded flag and route errors to the load or show callback.
 * loadCallback must be assigned before load runs or any error is routed, and show reaches the
 * player only after onLoaded.
 */
package jp.obvanex.sdk.android.v2.fullscreenad

import android.content.Context
import java.net.URL
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import jp.obvanex.sdk.android.v2.player.IPlayer
import jp.obvanex.sdk.android.v2.player.IPlayerCallback
import jp.obvanex.sdk.android.v2.player.Player
import jp.obvanex.sdk.android.v2.request.MaioRequest
import jp.obvanex.sdk.android.v2.device.NetworkState
import jp.obvanex.sdk.android.v2.device.OsVersionSupport

class FullScreenAd(private val request: MaioRequest) : IFullScreenAd, IPlayerCallback {

    // 広告をプレイヤーに表示します。
    lateinit var player: IPlayer

    // クライアントにロード時コールバックを渡したかどうかを表すフラグです
    var loaded = false

    /**
     * Set once show hands the ad to the player, so any later show reports alreadyShown.
     */
    var shown = false

    var showCallback: IFullScreenAdShowCallback? = null

    override lateinit var loadCallback: IFullScreenAdLoadCallback

    private val creativeUrl = URL("https://res-creatives.adsdk.example/ad/v1/platform/android/android.html")

    override fun show(context: Context, callback: IFullScreenAdShowCallback?) {
        // callback must not be null, because !! throws otherwise.
        this.showCallback = callback!!
        if (loaded) {
            if (shown) {
                onError(ErrorCode.alreadyShown)
                return
            } else {
                player.show(context, callback)
                shown = true
            }
        } else {
            onError(ErrorCode.notReadyYet)
            return
        }
    }

    override fun load(context: Context, request: MaioRequest) {
        // zone idが空だった
        if (request.zoneId.isEmpty()) {
            onError(ErrorCode.zoneNotFound)
            return
        }
        // サポートされていないOS
        if (!OsVersionSupport.isSupported()) {
            onError(ErrorCode.unsupportedOsVer)
            return
        }
        // ネットワークに接続できていない
        if (!NetworkState.isConnected(context)) {
            onError(ErrorCode.noNetwork)
            return
        }
        // playerの生成
        player = Player(context, this)
        // The Player receives this as its IPlayerCallback, so its onLoaded and onError calls land
        // here.
        player.load(request, loadCallback, this)
    }

    override fun onError(errorCode: ErrorCode) {
        // The code's range picks the target. Code 15000 goes to loadCallback, and code 25000 goes
        // to showCallback when one is set. Code 0 goes to loadCallback before onLoaded, then to
        // showCallback (if set) until shown. Anything else falls back to loadCallback.
        when {
            // load時のエラーがきたのでロードコールバックをつからう
            errorCode.code in 10000..19999 -> loadCallback.onError(errorCode)
            // show時のエラーがきたのでshowコールバックをつかう
            (errorCode.code in 20000..29999) && showCallback != null -> showCallback?.onError(errorCode)
            loaded == false && errorCode.code == 0 -> loadCallback.onError(errorCode)
            shown == false && errorCode.code == 0 -> showCallback?.onError(errorCode)
            else -> loadCallback.onError(errorCode)
        }
    }

    override fun onLoaded() {
        this.loaded = true
        loadCallback.onLoaded()
    }
}
