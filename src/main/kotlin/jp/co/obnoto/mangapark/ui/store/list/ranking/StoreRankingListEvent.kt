/*
 * Commands the ranking's view model sends. RankingListFragment turns all but LastPageReached into
 * navigation, and Purchase opens the volume's detail page.
 */
package jp.co.obnoto.mangapark.ui.store.list.ranking

import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.model.request.VolumeViewerRequest

/** What the volume ranking asks its screen to do. */
sealed class StoreRankingListEvent {
    object LastPageReached : StoreRankingListEvent()
    data class Viewer(val request: VolumeViewerRequest) : StoreRankingListEvent()
    data class Purchase(val volume: Volume, val pageKey: Int) : StoreRankingListEvent()
    data class OpenComic(val titleId: Int) : StoreRankingListEvent()
    object Search : StoreRankingListEvent()
    object NavigateUp : StoreRankingListEvent()
}
