/*
 * Reports every open attempt to the last listener set, as onOpened followed at once by onError;
 * stop drops the listener, so later opens reach nobody.
 */
package jp.co.obnoto.mangapark.util.reward.tapjoy

import javax.inject.Inject
import jp.co.obnoto.mangapark.util.reward.tapjoy.error.RewardWallError

/**
 * The Tapjoy offer wall. The Tapjoy SDK is not served here, so the wall is never available: an
 * open attempt reports NOT_AVAILABLE to the listener.
 */
class TapjoyRewardWallManager @Inject constructor() {

    private var listener: RewardWallListener? = null

    fun setListener(listener: RewardWallListener) {
        this.listener = listener
    }

    fun openRewardWall() {
        listener?.run {
            onOpened()
            onError(RewardWallError.NOT_AVAILABLE)
        }
    }

    /**
     * The address is ignored; this behaves exactly like the overload without one.
     */
    fun openRewardWall(url: String) = openRewardWall()

    /** Stops a wall being opened; the listener hears no more. */
    fun stop() {
        listener = null
    }
}
