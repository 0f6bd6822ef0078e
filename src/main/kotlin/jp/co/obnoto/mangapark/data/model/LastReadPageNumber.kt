package jp.co.obnoto.mangapark.data.model

/** The page (portrait units) a reader left a chapter at; 0 when none is stored. */
data class LastReadPageNumber(val chapterId: Int, val pageNumber: Int)
