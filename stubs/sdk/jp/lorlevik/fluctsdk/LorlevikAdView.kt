// Stand-in for the lorlevik ad SDK (jp.lorlevik.fluctsdk): banner views and the bid-lift banner
// loaders. There is no ad server here: every request answers NO_ADS and no view is ever filled.
package jp.lorlevik.fluctsdk

import android.content.Context
import android.view.View

enum class LorlevikAdSize(@JvmField val widthInDp: Int, @JvmField val heightInDp: Int) {
    BANNER(320, 50),
    MEDIUM_RECTANGLE(300, 250),
}

class LorlevikAdView(
    context: Context,
    val groupId: String,
    val unitId: String,
    val size: LorlevikAdSize,
    val targeting: LorlevikAdRequestTargeting?,
    private val listener: Listener?,
) : View(context) {
    interface Listener {
        fun onLoaded()
        fun onFailedToLoad(errorCode: LorlevikErrorCode)
        fun onLeftApplication()
        fun onUnloaded()
    }

    fun loadAd() = Lorlevik.answerNoAd { listener?.onFailedToLoad(LorlevikErrorCode.NO_ADS) }

    fun unloadAd() {
        listener?.onUnloaded()
    }
}

open class BidLiftBannerOptimizer(
    val groupId: String,
    val unitId: String,
    val pricePoint: String,
    private val listener: Listener,
) {
    interface Listener {
        fun onLoaded(adView: LorlevikAdView)
        fun onFailedToLoad(errorCode: LorlevikErrorCode)
        fun onLeftApplication()
    }

    fun request(context: Context) = Lorlevik.answerNoAd { listener.onFailedToLoad(LorlevikErrorCode.NO_ADS) }

    fun unloadAd() {}

    fun getAdView(): LorlevikAdView? = null
}

class BidLiftBannerStarter(groupId: String, unitId: String, pricePoint: String, listener: Listener) :
    BidLiftBannerOptimizer(groupId, unitId, pricePoint, listener) {
    interface Listener : BidLiftBannerOptimizer.Listener

    fun request(height: Int, width: Int, context: Context) = request(context)
}
