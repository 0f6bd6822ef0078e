/*
 * Only the Unity Ads kind exists here, and both create functions ignore the context: every slot
 * made carries the same placement id, PLACEMENT_ID.
 */
package jp.co.obnoto.mangapark.data.model

import android.content.Context

/** A rewarded-movie slot of one ad network. */
sealed class AdRewardItem {
    /** A Unity Ads rewarded placement. */
    data class UnityAdRewardItem(val placementId: String) : AdRewardItem() {
        companion object {
            fun create(context: Context) = UnityAdRewardItem(PLACEMENT_ID)
        }
    }

    companion object {
        const val PLACEMENT_ID = "rewardedVideo"
    }
}

/** The slot the screens play a movie for. */
object AdRewardItemFactory {
    fun create(context: Context): AdRewardItem = AdRewardItem.UnityAdRewardItem.create(context)
}
