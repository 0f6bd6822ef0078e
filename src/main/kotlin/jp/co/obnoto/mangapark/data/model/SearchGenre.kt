/*
 * Ties each listable genre to its API genre so a request can send proto directly; magazines and
 * other genres have no entry.
 */
package jp.co.obnoto.mangapark.data.model

import api.proto.model.ProtoTitleGenre

/** The kind of titles a list asks for; some callers import it as ContentType or ComponentType. */
enum class SearchGenre(val proto: ProtoTitleGenre) {
    MANGA(ProtoTitleGenre.GENRE_MANGA),
    COMIC(ProtoTitleGenre.GENRE_COMIC),
    LAB(ProtoTitleGenre.GENRE_LAB)
}
