/*
 * Builds one ranking row per chapter of the ranking data, in list order, and forwards each of the
 * row's four click kinds to the view model with that chapter or its id.
 */
package jp.co.obnoto.mangapark.ui.store.list.ranking

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.StoreRankingItemModel_
import jp.co.obnoto.mangapark.data.model.api.store.RankingData

class StoreRankingListController(
    private val storeRankingListViewModel: StoreRankingListViewModel
) : TypedEpoxyController<RankingData>() {

    override fun buildModels(data: RankingData?) {
        data?.chapters?.forEachIndexed { index, chapter ->
            StoreRankingItemModel_().apply {
                // The id joins chapter id and chapter key, so the same chapter id with different
                // keys gives distinct rows.
                id("storeRankingList_${chapter.id}_${chapter.chapterKey}")
                chapter(chapter)
                // Only the first four positions get a rank badge: for example, index 2 shows the
                // rank3 drawable and index 4 gets none.
                when (index) {
                    0 -> badgeResId(R.drawable.thumbnail_badge_rank1)
                    1 -> badgeResId(R.drawable.thumbnail_badge_rank2)
                    2 -> badgeResId(R.drawable.thumbnail_badge_rank3)
                    3 -> badgeResId(R.drawable.thumbnail_badge_rank4)
                    else -> badgeResId(null)
                }
                onComponentClick { _ ->
                    storeRankingListViewModel.setComponentId(chapter.id)
                }
                onChapterClick { _ ->
                    storeRankingListViewModel.onChapterClick(chapter)
                }
                onChapterSecondaryClick { _ ->
                    storeRankingListViewModel.onChapterSecondaryClick(chapter)
                }
                onChapterTertiaryClick { _ ->
                    storeRankingListViewModel.onChapterTertiaryClick(chapter)
                }
            }.addTo(this)
        }
    }
}
