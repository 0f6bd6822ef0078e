/*
 * Plain argument holders, one per genre. Only the magazine params carry a genre, and only the
 * manga and magazine params carry a tutorial flag.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad.page

import jp.co.obnoto.mangapark.data.model.TitleGenre

/** A title screen's arguments, by genre. */
data class MangaTitleParams(val titleId: Int, val isMangaParkFavorite: Boolean, val isFavorite: Boolean, val isTutorial: Boolean)

/**
 * The same fields as the manga params, without isTutorial.
 */
data class ComicTitleParams(val titleId: Int, val isMangaParkFavorite: Boolean, val isFavorite: Boolean)

data class MagazineTitleParams(
    val titleId: Int,
    val isMangaParkFavorite: Boolean,
    val isFavorite: Boolean,
    val genre: TitleGenre,
    val isTutorial: Boolean
)

/**
 * The same shape as the comic params.
 */
data class LabTitleParams(val titleId: Int, val isMangaParkFavorite: Boolean, val isFavorite: Boolean)
