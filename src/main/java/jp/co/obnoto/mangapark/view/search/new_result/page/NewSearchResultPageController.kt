/*
 * Turns a fixed list of titles into Epoxy models for one search-result tab, using a different item
 * model for each of RENTAL, COMIC and LAB. Each model receives the presenter for click handling.
 * For an UNRECOGNIZED tab no models are added, so the list shows nothing.
 */
package jp.co.obnoto.mangapark.view.search.new_result.page

import android.graphics.drawable.Drawable
import com.airbnb.epoxy.EpoxyController
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab
import jp.co.obnoto.mangapark.view.search.new_result.page.item.NewSearchResultComicModel
import jp.co.obnoto.mangapark.view.search.new_result.page.item.NewSearchResultLabModel
import jp.co.obnoto.mangapark.view.search.new_result.page.item.NewSearchResultRentalModel

class NewSearchResultPageController(
    private val titles: List<TitleIndex>,
    private val presenter: NewSearchResultPagePresenterContract,
    private val tab: SearchTab,
    private val labPlaceholder: Drawable
) : EpoxyController() {
    /**
     * The titles list is fixed at construction, so every rebuild produces the same models. The ID
     * prefix differs per tab and is combined with title.id, which keeps IDs unique for Epoxy
     * diffing as long as title IDs are unique in the list.
     */
    override fun buildModels() {
        titles.forEach { title ->
            when (tab) {
                SearchTab.RENTAL -> NewSearchResultRentalModel(title, presenter)
                    .apply { id("newSearchResultPageRentalView${title.id}") }
                    .addTo(this)
                SearchTab.COMIC -> NewSearchResultComicModel(title, presenter)
                    .apply { id("newSearchResultPageComicView${title.id}") }
                    .addTo(this)
                // Only the lab model takes the placeholder drawable.
                SearchTab.LAB -> NewSearchResultLabModel(title, presenter, labPlaceholder)
                    .apply { id("newSearchResultPageLabView${title.id}") }
                    .addTo(this)
                else -> {
                    // NOP
                }
            }
        }
    }
}
