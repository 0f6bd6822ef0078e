/*
 * Turns the ranking list into Epoxy models, adding a RankingPageItemModel followed by a 1dp
 * VerticalSpaceModel for each entry. The zero-based position feeds the ids and
 * RankingPositionHelper for rank text, icon and background. Clicks go to the view model with the
 * entry's genre and titleId.
 */
package jp.co.obnoto.mangapark.ui.ranking

import com.airbnb.epoxy.TypedEpoxyController
import common.VerticalSpaceModel
import jp.co.obnoto.mangapark.data.model.TitleIndex
import helper.RankingPositionHelper
import models.RankingPageItemModel

class RankingController(private val viewModel: RankingPageViewModel) :
    TypedEpoxyController<List<TitleIndex>>() {

    override fun buildModels(data: List<TitleIndex>?) {
        // Null data builds nothing; an empty list also produces no models.
        if (data == null) return

        data.withIndex().forEach { indexedMap ->
            RankingPageItemModel()
                .apply {
                    // Gives ids such as "rankingPage_0"; the distinct prefix keeps them from
                    // clashing with spacer ids at the same position.
                    id("rankingPage_${indexedMap.index}")
                    titleIndex(indexedMap.value)
                    // The helper receives the zero-based position, so the first entry is passed 0.
                    rankText(RankingPositionHelper.rankText(indexedMap.value, indexedMap.index))
                    rankIcon(RankingPositionHelper.rankIcon(indexedMap.value, indexedMap.index))
                    rankBackground(RankingPositionHelper.rankBackground(indexedMap.value, indexedMap.index))
                    // titleId is passed as the index argument of onTitleGenreClick.
                    onClick { _ ->
                        viewModel.onTitleGenreClick(
                            indexedMap.value.titleGenre,
                            indexedMap.value.titleId
                        )
                    }
                    addTo(this@RankingController)
                }
            VerticalSpaceModel()
                .apply {
                    // Each spacer's id is keyed by position, matching its item above.
                    id("verticalSpace_${indexedMap.index}")
                    heightDp(1)
                    addTo(this@RankingController)
                }
        }
    }
}
