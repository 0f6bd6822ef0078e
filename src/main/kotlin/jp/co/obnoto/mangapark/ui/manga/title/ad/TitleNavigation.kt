/*
 * Every case names one next screen. The plain objects carry no data, and each viewer case wraps
 * the request type its viewer takes.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad

import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.model.request.LabChapterViewerRequest
import jp.co.obnoto.mangapark.model.request.MangaChapterViewerRequest
import jp.co.obnoto.mangapark.model.request.VolumeViewerRequest

/** Where the titles-in-ad screen goes next (TitlesInAdViewModel.navigation). */
sealed class TitleNavigation {
    /**
     * Data-free destinations; as objects, each has a single instance and compares by identity.
     */
    object Placeholder : TitleNavigation()
    object TutorialIntro : TitleNavigation()
    object TutorialOutro : TitleNavigation()

    /** The title (or chapter) the pending deep link names. */
    data class Viewer(val titleId: Int, val chapterId: Int?) : TitleNavigation()
    /**
     * These cases differ only in the request type they wrap, and that type picks the viewer.
     */
    data class MangaChapterViewer(val request: MangaChapterViewerRequest) : TitleNavigation()
    data class VolumeViewer(val request: VolumeViewerRequest) : TitleNavigation()
    data class MangaViewer(val request: MangaViewerRequest) : TitleNavigation()
    data class LabViewer(val request: LabChapterViewerRequest) : TitleNavigation()
}
