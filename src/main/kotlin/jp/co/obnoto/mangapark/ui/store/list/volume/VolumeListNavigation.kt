/*
 * Navigation events from the newest-volumes view model; VolumeListFragment handles all but
 * Default. OpenVolumeMenu carries only an id, while OpenVolumeDetail carries the whole chapter, of
 * which the fragment uses volume.id.
 */
package jp.co.obnoto.mangapark.ui.store.list.volume

import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest

/** Where the newest-volumes list goes next. */
sealed class VolumeListNavigation {
    object Default : VolumeListNavigation()
    object ScrollToTop : VolumeListNavigation()
    data class ReadVolume(val request: MangaViewerRequest) : VolumeListNavigation()
    data class OpenVolumeMenu(val volumeId: Int) : VolumeListNavigation()
    data class OpenVolumeDetail(val comicInfo: String, val volume: Chapter, val seriesInfo: String) : VolumeListNavigation()
}
