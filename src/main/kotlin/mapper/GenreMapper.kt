/*
 * Wraps TitleGenre.create so that mappers can turn a ProtoTitleGenre into a TitleGenre with one
 * static call.
 */
package mapper

import api.proto.model.ProtoTitleGenre
import jp.co.obnoto.mangapark.data.model.TitleGenre

/** API genre to app genre, for response mappers (data/model/view/ViewerClosePopup). */
object GenreMapper {
    @JvmStatic
    fun toTitleGenre(genre: ProtoTitleGenre): TitleGenre = TitleGenre.create(genre)
}
