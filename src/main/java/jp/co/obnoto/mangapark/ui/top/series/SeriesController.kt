/*
 * Builds the Epoxy rows for a series list, with a full-width row for each wide-thumbnail title and
 * a normal cell for every other title, and a bottom spacer after them. Clicks on either kind of
 * row are passed to SeriesPageViewModel.onTitleClicked with the title's genre and id.
 */
package jp.co.obnoto.mangapark.ui.top.series

import android.view.View
import tracing.Trace
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.ui.common.VerticalSpaceModel
import jp.co.obnoto.mangapark.data.model.TitleIndex

class SeriesController(private val viewModel: SeriesPageViewModel) :
    TypedEpoxyController<List<TitleIndex>?>() {
    override fun buildModels(data: List<TitleIndex>?) {
        // A null list builds no models at all, not even the bottom spacer.
        val titles = data ?: return
        titles.forEachIndexed { index, title ->
            if (title.isWideThumbnail) {
                // Ids are based on the position in the list, so a title that moves gets a
                // different model id.
                WideThumbnailModel(title)
                    .id("wideThumbnail: $index")
                    .onGenreTitleClick { titleGenre, titleId ->
                        viewModel.onTitleClicked(titleGenre, titleId)
                    }
                    // Wide thumbnails take the full row
                    .spanSizeOverride { totalSpanCount, _, _ ->
                        totalSpanCount
                    }
                    .addTo(this)
            } else {
                // Normal cells keep the default span size, so several of them can share one grid
                // row.
                NormalThumbnailModel()
                    .id("normalThumbnail: $index")
                    .setTitle(title)
                    .onClickListener(
                        View.OnClickListener { view ->
                            Trace.onClick(arrayOf(this, title, view))
                            viewModel.onTitleClicked(title.genre, title.id)
                        }
                    )
                    .addTo(this)
            }
        }

        // Added after all titles so that the last row is not pressed against the screen edge.
        VerticalSpaceModel()
            .id("bottom space")
            .height(72)
            .addTo(this)
    }
}
