/*
 * Turns a list of title indexes into one clickable row model per title, keyed by title id, and
 * sends each row's click back to the view model's selectTitle with that title's id.
 */
package jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.PublishedMagazineTitleModel_
import jp.co.obnoto.mangapark.data.model.TitleIndex

class StorePublishedMagazineTitleListController(
    private val storePublishedMagazineTitleListViewModel: StorePublishedMagazineTitleListViewModel
) : TypedEpoxyController<List<TitleIndex>>() {

    override fun buildModels(data: List<TitleIndex>?) {
        // A null list builds no rows, so the list stays empty.
        data?.forEach { title ->
            PublishedMagazineTitleModel_().apply {
                id("publishedMagazineTitleList_${title.id}")
                titleIndex(title)
                onClick { _ ->
                    this@StorePublishedMagazineTitleListController.storePublishedMagazineTitleListViewModel.selectTitle(title.id)
                }
            }.addTo(this)
        }
    }
}
