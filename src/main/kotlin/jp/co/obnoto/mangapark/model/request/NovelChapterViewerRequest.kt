/*
 * Carries a novel chapter and the flags of the screen that opened it to the novel viewer;
 * Parcelable, so it fits in an intent or bundle.
 */
package jp.co.obnoto.mangapark.model.request

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A novel chapter to open in the novel viewer: from the title detail with
 * (chapterId, isYomikaeshi, isPurchased), from the viewer with (chapterId, isMovieReward, billingCoin).
 */
@Parcelize
data class NovelChapterViewerRequest(
    val chapterId: Int,
    val isYomikaeshi: Boolean = false,
    val isPurchased: Boolean = false,
    val isMovieReward: Boolean = false,
    val billingCoin: Boolean = false
) : Parcelable {
    /**
     * The same value as chapterId, read under a shorter name.
     */
    val id: Int get() = chapterId
}
