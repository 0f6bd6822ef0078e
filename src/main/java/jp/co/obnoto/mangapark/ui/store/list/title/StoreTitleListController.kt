/*
 * Turns a title index response into one clickable list row per title, and routes each row's click
 * through a listener that calls back into the view model held here.
 */
package jp.co.obnoto.mangapark.ui.store.list.title

import com.airbnb.epoxy.TypedEpoxyController

import jp.co.obnoto.mangapark.TitleItemModel_
import jp.co.obnoto.mangapark.data.model.response.store.TitleIndexResponse

class StoreTitleListController(val storeTitleViewModel: StoreTitleListViewModel) : TypedEpoxyController<TitleIndexResponse>() {
    override fun buildModels(response: TitleIndexResponse?) {
        // A null response adds no rows, so the list is left empty.
        response?.let { list ->
            list.titles.forEach { index ->
                TitleItemModel_()
                        .id("titleList_${index.id}")
                        .titleIndex(index)
                        .onClickListener(TitleClickListener(index = index, controller = this))
                        .addTo(this)
            }
        }
    }
}
