/*
 * Lists the one-shot events that VolumeListFragment receives from VolumeListViewModel.eventsLive.
 * Retry makes the fragment reload the volumes, while OpenViewer and OpenVolumeDetail navigate.
 * OpenChapterPurchase carries the title's metadata, the chosen chapter and the chapter list.
 * ShowFreeMessage reaches the fragment's else branch and does nothing there.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.list

import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.remote.volume.VolumeIndexResponse2

/** One-shot events of the volume list, turned into navigation by VolumeListFragment. */
sealed class VolumeListEvent {
    object Retry : VolumeListEvent()
    object ShowFreeMessage : VolumeListEvent()
    data class OpenViewer(val uri: MangaViewerRequest) : VolumeListEvent()
    data class OpenVolumeDetail(val volumeId: Int) : VolumeListEvent()
    data class OpenChapterPurchase(
        val titleMetaData: VolumeIndexResponse2.TitleMetaData,
        val initialChapter: Chapter,
        val chapters: List<Chapter>
    ) : VolumeListEvent()
}
