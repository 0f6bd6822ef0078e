/*
 * Builds one clickable Epoxy row per title from the list, tracing each click and then passing the
 * title id to the view model.
 */
package jp.co.obnoto.mangapark.ui.store.list.comic_list_now_published

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.model.TitleIndex
import sa.Tracer
import jp.co.obnoto.mangapark.ui.store.list.author.PublishedMagazineTitleItemModel_

class StorePublishedMagazineTitleListController(
    private val storePublishedMagazineTitleListViewModel: StorePublishedMagazineTitleListViewModel
) : TypedEpoxyController<List<TitleIndex>?>() {

    override fun buildModels(data: List<TitleIndex>?) {
        // A null list builds no rows, and row ids carry the title id so they stay stable between
        // rebuilds.
        data?.forEach { title ->
            PublishedMagazineTitleItemModel_()
                .id("publishedMagazineTitleList_${title.id}")
                .titleIndex(title)
                .onClick { view ->
                    Tracer.trace(this, title, view)
                    storePublishedMagazineTitleListViewModel.onTitleClicked(titleId = title.id)
                }
                .addTo(this)
        }
    }

}
