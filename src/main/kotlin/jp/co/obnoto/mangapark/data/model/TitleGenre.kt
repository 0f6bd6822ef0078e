/*
 * Enumerates the app's title genres and converts API genres into them. create maps each API genre
 * one to one, GENRE_GRAVURE onto GRABURE, and falls back to NONE for anything else. SearchGenre
 * maps the other way, but only for manga, comic and lab.
 */
package jp.co.obnoto.mangapark.data.model

import api.proto.model.ProtoTitleGenre

/**
 * The kind of a title (the one home for TitleGenre: callers of `~.model.TitleGenre` use this).
 * GRABURE is the gravure genre under the spelling the code uses.
 */
enum class TitleGenre {
    NONE,
    MANGA,
    COMIC,
    MAGAZINE,
    LAB,
    GRABURE,
    NOVEL,
    RADIO,
    VOICE_DRAMA;

    companion object {
        /** The genre of an API message; an unknown or unset genre is NONE. */
        @JvmStatic
        fun create(genre: ProtoTitleGenre): TitleGenre = when (genre) {
            ProtoTitleGenre.GENRE_MANGA -> MANGA
            ProtoTitleGenre.GENRE_COMIC -> COMIC
            ProtoTitleGenre.GENRE_MAGAZINE -> MAGAZINE
            ProtoTitleGenre.GENRE_LAB -> LAB
            ProtoTitleGenre.GENRE_GRAVURE -> GRABURE
            ProtoTitleGenre.GENRE_NOVEL -> NOVEL
            ProtoTitleGenre.GENRE_RADIO -> RADIO
            ProtoTitleGenre.GENRE_VOICE_DRAMA -> VOICE_DRAMA
            else -> NONE
        }

        /**
         * Another name for create; it gives the same result for every input.
         */
        @JvmStatic
        fun fromGenre(genre: ProtoTitleGenre): TitleGenre = create(genre)
    }
}
