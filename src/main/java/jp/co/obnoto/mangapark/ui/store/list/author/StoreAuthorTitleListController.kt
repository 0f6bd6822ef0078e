package jp.co.obnoto.mangapark.ui.store.list.author

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.model.TitleIndex
import sa.Tracer
import xa.AuthorTitleItemModel_

class StoreAuthorTitleListController(
    private val storeAuthorTitleListViewModel: StoreAuthorTitleListViewModel
) : TypedEpoxyController<List<TitleIndex>?>() {

    override fun buildModels(data: List<TitleIndex>?) {
        // Null data builds no rows, so the list shows empty.
        data?.forEach { title ->
            AuthorTitleItemModel_()
                .id("authorList_${title.id}")
                .titleIndex(title)
                .onClick { view ->
                    Tracer.trace(this, title, view)
                    // The click is traced before the view model is told about it.
                    storeAuthorTitleListViewModel.onTitleClicked(titleId = title.id)
                }
                .addTo(this)
        }
    }

}
