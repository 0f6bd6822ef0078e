/*
 * Builds the Epoxy model list for one series page from MangaSeriesData. Each title index becomes
 * either a wide or a normal thumbnail model, and both kinds send title clicks to the presenter's
 * openTitleDetail.
 */
package jp.co.obnoto.mangapark.view.manga.series

import com.airbnb.epoxy.TypedEpoxyController

import jp.co.obnoto.mangapark.data.model.view.MangaSeriesData
import jp.co.obnoto.mangapark.view.manga.series.model.NormalThumbnailModel
import jp.co.obnoto.mangapark.view.manga.series.model.WideThumbnailModel

class MangaSeriesPageController(
    private val presenter: MangaSeriesPageContract
) : TypedEpoxyController<MangaSeriesData>() {

    override fun buildModels(data: MangaSeriesData?) {
        // If data or titleIndexes is null, no models are added and the page is empty.
        data?.titleIndexes?.forEach { titleIndex ->
            if (titleIndex.isDoubleThumbnail) {
                // The wide model overrides its span size to 2, so it takes two columns in a
                // multi-span grid. The "wideThumbnail"/"normalThumbnail" id prefixes keep the two
                // kinds apart even when they share a title id.
                WideThumbnailModel(titleIndex)
                    .id("wideThumbnail: ${titleIndex.id}")
                    .onTitleClick { titleGenre, id -> presenter.openTitleDetail(titleGenre, id) }
                    .spanSizeOverride { _, _, _ -> 2 }
                    .addTo(this)
            } else {
                NormalThumbnailModel(titleIndex)
                    .id("normalThumbnail: ${titleIndex.id}")
                    .onTitleClick { titleGenre, id -> presenter.openTitleDetail(titleGenre, id) }
                    .addTo(this)
            }
        }
    }
}
