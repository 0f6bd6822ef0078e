/*
 * Turns a SearchResultTabs into Epoxy list models: one TitleIndexModel per item, or a single
 * empty-state model when the item list is empty. A title click is forwarded to the presenter's
 * onTitleClick with that title's id.
 */
package jp.co.obnoto.mangapark.view.search.result.page

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.EmptyStateModel
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs
import jp.co.obnoto.mangapark.view.search.result.page.epoxy.TitleIndexModel

class SearchResultPageController(
    private val presenter: SearchResultPageContract
) : TypedEpoxyController<SearchResultTabs?>() {

    override fun buildModels(data: SearchResultTabs?) {
        // Null data builds no models at all, so the list is blank rather than showing the empty
        // state.
        data ?: return
        data.items.let {
            if (it.isEmpty()) showEmptyState() else showItems(it)
        }
    }

    private fun showItems(titleIndexes: List<TitleIndex>) =
        titleIndexes.forEach {
            TitleIndexModel(it)
                .id("searchResultPage $it.id")
                .onClick { titleId -> presenter.onTitleClick(titleId) }
                .addTo(this)
        }

    /**
     * The fixed id "empty" is unique here, because this model is only built when there are no
     * items.
     */
    private fun showEmptyState() =
        EmptyStateModel()
            .id("empty")
            .addTo(this@SearchResultPageController)
}
