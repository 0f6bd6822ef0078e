// Stand-in for the lorlevik ad SDK (jp.lorlevik.fluctsdk): rewarded videos, video interstitials
// and their bid-lift loaders. There is no ad server here: every load answers NO_ADS, nothing is
// ever loaded, shown or rewarded.
package jp.lorlevik.fluctsdk

import android.app.Activity
import android.content.Context
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder

/** What both fullscreen formats report, by group and unit id. */
interface LorlevikFullscreenVideoListener {
    fun onLoaded(groupId: String, unitId: String)
    fun onFailedToLoad(groupId: String, unitId: String, errorCode: LorlevikErrorCode)
    fun onStarted(groupId: String, unitId: String)
    fun onOpened(groupId: String, unitId: String)
    fun onFailedToPlay(groupId: String, unitId: String, errorCode: LorlevikErrorCode)
    fun onClosed(groupId: String, unitId: String)
}

/** One ad slot per group and unit id, as the SDK hands out. */
abstract class LorlevikFullscreenVideo<L : LorlevikFullscreenVideoListener> internal constructor(val groupId: String, val unitId: String) {
    var listener: L? = null

    fun isAdLoaded(): Boolean = false

    fun loadAd(targeting: LorlevikAdRequestTargeting) =
        Lorlevik.answerNoAd { listener?.onFailedToLoad(groupId, unitId, LorlevikErrorCode.NO_ADS) }

    fun show() {
        listener?.onFailedToPlay(groupId, unitId, LorlevikErrorCode.NO_ADS)
    }

    internal companion object {
        val slots = HashMap<String, LorlevikFullscreenVideo<*>>()

        @Suppress("UNCHECKED_CAST")
        fun <T : LorlevikFullscreenVideo<*>> slot(kind: String, groupId: String, unitId: String, create: () -> T): T =
            slots.getOrPut("$kind/$groupId/$unitId", create) as T
    }
}

class LorlevikRewardedVideo private constructor(groupId: String, unitId: String) :
    LorlevikFullscreenVideo<LorlevikRewardedVideo.Listener>(groupId, unitId) {
    interface Listener : LorlevikFullscreenVideoListener {
        fun onShouldReward(groupId: String, unitId: String)
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun getInstance(groupId: String, unitId: String, activity: Activity, settings: LorlevikRewardedVideoSettings? = null) =
            slot("rewarded", groupId, unitId) { LorlevikRewardedVideo(groupId, unitId) }
    }
}

class LorlevikVideoInterstitial private constructor(groupId: String, unitId: String) :
    LorlevikFullscreenVideo<LorlevikVideoInterstitial.Listener>(groupId, unitId) {
    interface Listener : LorlevikFullscreenVideoListener

    companion object {
        @JvmStatic
        @JvmOverloads
        fun getInstance(groupId: String, unitId: String, activity: Activity, settings: LorlevikVideoInterstitialSettings? = null) =
            slot("interstitial", groupId, unitId) { LorlevikVideoInterstitial(groupId, unitId) }
    }
}

open class BidLiftFullscreenVideoOptimizer internal constructor(val groupId: String, private val listener: Listener) {
    interface Listener {
        fun onLoaded()
        fun onStarted()
        fun onOpened()
        fun onClicked()
        fun onFailedToLoad(groupId: String, errorCode: LorlevikErrorCode)
        fun onFailedToPlay(groupId: String, errorCode: LorlevikErrorCode)
        fun onShouldReward()
        fun onClosed()
    }

    fun isAdLoaded(): Boolean = false

    fun load(activity: Activity, targeting: LorlevikAdRequestTargeting) =
        Lorlevik.answerNoAd { listener.onFailedToLoad(groupId, LorlevikErrorCode.NO_ADS) }

    fun show(activity: Activity) = listener.onFailedToPlay(groupId, LorlevikErrorCode.NO_ADS)
}

class BidLiftVideoInterstitialOptimizer(
    groupId: String, unitId: String, pricePoint: String, listener: Listener,
    settings: LorlevikVideoInterstitialSettings?, context: Context,
) : BidLiftFullscreenVideoOptimizer(groupId, listener)

class BidLiftRewardedVideoOptimizer(
    groupId: String, unitId: String, pricePoint: String, listener: Listener,
    settings: LorlevikRewardedVideoSettings?, context: Context,
) : BidLiftFullscreenVideoOptimizer(groupId, listener)

open class BidLiftFullscreenVideoStarter internal constructor(val groupId: String, private val listener: Listener) {
    interface Listener {
        fun onLoad()
        fun onStarted()
        fun onOpened()
        fun onClicked()
        fun onFailedToLoad(reason: String, errorCode: LorlevikErrorCode)
        fun onFailedToPlay(reason: String, errorCode: LorlevikErrorCode)
        fun onShouldReward()
        fun onClosed()
    }

    fun isAdLoaded(): Boolean = false

    fun load(activity: Activity) = Lorlevik.answerNoAd { listener.onFailedToLoad(groupId, LorlevikErrorCode.NO_ADS) }

    fun show(activity: Activity) = listener.onFailedToPlay(groupId, LorlevikErrorCode.NO_ADS)
}

class BidLiftVideoInterstitialStarter(
    groupId: String, unitId: String, pricePoint: String, listener: Listener,
    settings: LorlevikVideoInterstitialSettings?, targeting: LorlevikAdRequestTargeting,
    dataProvider: LogEventDataProvider, recorder: LogEventRecorder,
) : BidLiftFullscreenVideoStarter(groupId, listener)

class BidLiftRewardedVideoStarter(
    groupId: String, unitId: String, pricePoint: String, listener: Listener,
    settings: LorlevikRewardedVideoSettings?, targeting: LorlevikAdRequestTargeting,
    dataProvider: LogEventDataProvider, recorder: LogEventRecorder,
) : BidLiftFullscreenVideoStarter(groupId, listener)
