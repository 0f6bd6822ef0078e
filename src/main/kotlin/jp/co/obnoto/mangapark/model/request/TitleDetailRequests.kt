/*
 * Holds the requests for the title detail and for chapters opened from it. The chapter requests
 * turn themselves into a MangaViewerRequest, with the MANGA or LAB genre.
 */
package jp.co.obnoto.mangapark.model.request

import android.os.Parcelable
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import kotlinx.parcelize.Parcelize

/** The title detail's start: the title and, when a chapter should open at once, that chapter. */
@Parcelize
data class MangaTitleDetailRequest(val titleId: Int, var chapterId: Int? = null) : Parcelable

/** A manga chapter to open from the title detail; a thin factory of MangaViewerRequest. */
data class MangaChapterViewerRequest(val chapterId: Int, val isFree: Boolean = false, val isPurchased: Boolean = false, val withContentStart: Boolean = false) {
    /**
     * The fourth argument is always false here, and withContentStart is passed on as fromTutorial.
     */
    fun toViewerRequest(): MangaViewerRequest = MangaViewerRequest.create(chapterId, isFree, isPurchased, false, TitleGenre.MANGA, fromTutorial = withContentStart)
}

/** A lab chapter to open from the lab title detail; a thin factory of MangaViewerRequest. */
data class LabChapterViewerRequest(val chapterId: Int, val isReadAgain: Boolean, val isPurchased: Boolean) {
    /**
     * isReadAgain fills the slot that isFree fills for manga, and the genre is LAB.
     */
    fun toViewerRequest(): MangaViewerRequest = MangaViewerRequest.create(chapterId, isReadAgain, isPurchased, false, TitleGenre.LAB)
}
