/*
 * Maps a ranking audience to a genre: Gender.ZENKAN gives COMIC, and every other audience,
 * including any added later, gives MANGA.
 */
package jp.co.obnoto.mangapark.data.model.mapper

import app.shared.entity.Gender
import jp.co.obnoto.mangapark.data.model.TitleGenre

/** The genre whose ranking a ranking page's audience stands for: complete volumes are comics. */
object TitleGenreMapper {
    fun map(gender: Gender): TitleGenre = if (gender == Gender.ZENKAN) TitleGenre.COMIC else TitleGenre.MANGA
}
