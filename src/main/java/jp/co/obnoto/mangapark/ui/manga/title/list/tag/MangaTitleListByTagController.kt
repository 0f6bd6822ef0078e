/*
 * Shows the titles found for a tag as search result rows. Each click passes the row's titleGenre
 * and the clicked title id to MangaTitleListByTagViewModel.selectTitle.
 */
package jp.co.obnoto.mangapark.ui.manga.title.list.tag

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.TitleIndex

class MangaTitleListByTagController(
    private val viewModel: MangaTitleListByTagViewModel
) : TypedEpoxyController<List<TitleIndex>>() {
    override fun buildModels(data: List<TitleIndex>?) {
        // A null list builds no rows.
        data ?: return
        data.forEach {
            SearchResultItemModel(it)
                .id("itemSearchResultPageView $it.id")
                .onTitleClick { titleId: Int -> viewModel.selectTitle(it.titleGenre, titleId) }
                .addTo(this)
        }
    }
}
