/*
 * Turns a comic volume into a MangaViewerRequest with the COMIC genre.
 */
package jp.co.obnoto.mangapark.model.request

import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre

/** Opening a comic volume in the viewer, a thin factory over MangaViewerRequest; a trial is not a full read. */
data class VolumeViewerRequest(val volumeId: Int, val isFree: Boolean, val isTrial: Boolean) {
    /**
     * The third argument is !isTrial, so a trial volume passes false there.
     */
    fun toMangaViewerRequest() = MangaViewerRequest.create(volumeId, isFree, !isTrial, false, TitleGenre.COMIC)
}
