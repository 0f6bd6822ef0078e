/*
 * Ties a ranked title's id to the genre that picks its detail page, with each subclass fixing one
 * genre. It also gives TitleIndex the extension names that the ranking code reads in place of
 * genre and id.
 */
package jp.co.obnoto.mangapark.ui.ranking

import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** Where a tapped ranked title leads: its detail page, by genre ([index] is the title's id). */
sealed class RankingDestination(val index: Int, val genre: TitleGenre) {
    class ManaMangaRankingIndex(index: Int) : RankingDestination(index, TitleGenre.MANGA)
    class CheckCollaboratedMangaRankingIndex(index: Int) : RankingDestination(index, TitleGenre.LAB)
    class CheckFallbackCollaboratedMangaRankingIndex(index: Int) : RankingDestination(index, TitleGenre.NOVEL)
}

/** The ranking's names for a title's genre and id. */
internal val TitleIndex.titleGenre: TitleGenre get() = genre
internal val TitleIndex.titleId: Int get() = id
