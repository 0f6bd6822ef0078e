/*
 * Only onLoaded and onError must be implemented; onOpened and onDismissed default to doing
 * nothing.
 */
package jp.co.obnoto.mangapark.util.reward.tapjoy

import jp.co.obnoto.mangapark.util.reward.tapjoy.error.RewardWallError

/** How the reward wall's opening goes. */
interface RewardWallListener {
    fun onOpened() {}
    fun onDismissed() {}
    fun onLoaded()
    fun onError(reason: RewardWallError)
}
