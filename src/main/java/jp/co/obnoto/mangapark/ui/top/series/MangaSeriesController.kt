/*
 * Turns the titles for the selected update day into grid cells. Titles flagged isDoubleThumbnail
 * become wide thumbnails, and all others become normal thumbnails. A tap on either kind calls
 * MangaSeriesViewModel.onTitleSelected with that title's genre and id. A 72dp spacer is appended
 * after the titles, but a null list returns early and builds nothing, not even the spacer.
 */
package jp.co.obnoto.mangapark.ui.top.series

import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.normalThumbnail
import jp.co.obnoto.mangapark.space
import jp.co.obnoto.mangapark.view.manga.series.model.wideThumbnail

class MangaSeriesController(private val viewModel: MangaSeriesViewModel) : TypedEpoxyController<List<TitleIndex>>() {

    fun addSpace(height: Int = 16) {
        space {
            // The count of models built so far serves as the id, which keeps each spacer's id
            // distinct within one build.
            id(modelCountBuiltSoFar)
            widthDp(0)
            heightDp(height)
        }
    }

    override fun buildModels(data: List<TitleIndex>?) {
        data ?: return
        data.forEach { model ->
            if (model.isDoubleThumbnail) {
                wideThumbnail(model) {
                    id("wideThumbnail: ${model.id}")
                    clickListener { titleGenre, titleId ->
                        viewModel.onTitleSelected(titleGenre, titleId)
                    }
                    spanSizeOverride(FullWidthSpanLookup)
                }
            } else {
                normalThumbnail {
                    id("normalThumbnail: ${model.id}")
                    titleIndex(model)
                    clickListener { v ->
                        viewModel.onTitleSelected(model.genre, model.id)
                    }
                }
            }
        }
        addSpace(72)
    }

    private object FullWidthSpanLookup : EpoxyModel.SpanSizeOverrideCallback {
        override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
            // Returns two whatever the grid's total span count, so a wide thumbnail fills the
            // whole row only when the grid has two spans.
            return 2
        }
    }
}
