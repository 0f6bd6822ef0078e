/*
 * Describes a request to confirm spending coins on a chapter, with one data class per content
 * kind. Every variant carries the chapter and an optional time-sale billing item. Manga and Novel
 * add an optional movie reward, while Manga and VoiceDrama add a comment flag, title id and title
 * name, and Manga also carries a tracker source. @Parcelize lets each variant be written into a
 * Parcel, such as a Bundle.
 */
package jp.co.obnoto.mangapark.ui.common

import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MovieReward
import kotlinx.parcelize.Parcelize
import tracking.Tracker

/**
 * Because the interface is sealed, a when expression over it can cover all six variants without an
 * else branch, so a new variant must be handled there too.
 */
sealed interface CoinConsumeConfirmRequest : Parcelable {
    /**
     * Required and non-null in every variant.
     */
    val chapter: Chapter
    /**
     * Nullable in every variant, so readers must handle a missing value.
     */
    val timeSale: BillingItem?

    /**
     * マンガ
     */
    @Parcelize
    @StabilityInferred(parameters = 0)
    data class Manga(
        override val chapter: Chapter,
        override val timeSale: BillingItem?,
        val movieReward: MovieReward?,
        val enableComment: Boolean,
        val titleId: Int,
        val from: Tracker.Source,
        val titleName: String
    ) : CoinConsumeConfirmRequest

    /**
     * 雑誌
     */
    @Parcelize
    @StabilityInferred(parameters = 0)
    data class Magazine(
        override val chapter: Chapter,
        override val timeSale: BillingItem?
    ) : CoinConsumeConfirmRequest

    /**
     * コミック
     */
    @Parcelize
    @StabilityInferred(parameters = 0)
    data class Comic(
        override val chapter: Chapter,
        override val timeSale: BillingItem?
    ) : CoinConsumeConfirmRequest

    /**
     * ノベル
     */
    @Parcelize
    @StabilityInferred(parameters = 0)
    data class Novel(
        override val chapter: Chapter,
        override val timeSale: BillingItem?,
        val movieReward: MovieReward?
    ) : CoinConsumeConfirmRequest

    /**
     * ラジオ
     */
    @Parcelize
    @StabilityInferred(parameters = 0)
    data class Radio(
        override val chapter: Chapter,
        override val timeSale: BillingItem?
    ) : CoinConsumeConfirmRequest

    /**
     * ボイスドラマ
     */
    @Parcelize
    @StabilityInferred(parameters = 0)
    data class VoiceDrama(
        override val chapter: Chapter,
        override val timeSale: BillingItem?,
        val enableComment: Boolean,
        val titleId: Int,
        val titleName: String
    ) : CoinConsumeConfirmRequest
}
