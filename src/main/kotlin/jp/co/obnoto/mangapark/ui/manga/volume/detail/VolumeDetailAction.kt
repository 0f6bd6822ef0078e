/*
 * Lists the one-shot actions that VolumeDetailFragment.handle receives from the view model's
 * events and turns into activities and dialogs. The objects carry nothing; the data classes carry
 * the ids and text the fragment needs. ShowVolumeMenu, ShowAuthor, ShareVolume's siblings with no
 * branch and Purchased fall into the fragment's else branch and do nothing there. A new case added
 * here therefore needs its own branch in handle, or it is silently ignored.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.detail

import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest

/** One-shot actions of the volume page, turned into navigation and dialogs by VolumeDetailFragment. */
sealed class VolumeDetailAction {
    object NavigateBack : VolumeDetailAction()
    object ShowMessage : VolumeDetailAction()
    data class ShareVolume(val volumeId: Int, val title: String, val url: String) : VolumeDetailAction()
    data class ShowVolumeMenu(val volumeId: Int) : VolumeDetailAction()
    data class ShowBuyOptions(val volumeId: Int) : VolumeDetailAction()
    data class OpenSample(val volumeId: Int) : VolumeDetailAction()
    data class OpenViewer(val request: MangaViewerRequest) : VolumeDetailAction()
    data class ShowAuthor(val volumeId: Int, val author: String) : VolumeDetailAction()
    data class OpenTitleDetail(val titleId: Int) : VolumeDetailAction()
    data class OpenSameAuthorTitles(val titleId: Int) : VolumeDetailAction()
    data class Purchased(val coin: Coin) : VolumeDetailAction()
    data class ShowCoinShortage(val volumeId: Int) : VolumeDetailAction()
}
