/*
 * Turns a list of title entries into one clickable Epoxy row per title and passes each click on to
 * the view model as a title id.
 */
package jp.co.obnoto.mangapark.ui.store.list.author

import com.airbnb.epoxy.TypedEpoxyController
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import jp.co.obnoto.mangapark.data.model.TitleIndex

class StoreAuthorTitleListController(
    private val storeAuthorTitleListViewModel: StoreAuthorTitleListViewModel
) : TypedEpoxyController<List<TitleIndex>?>() {

    override fun buildModels(data: List<TitleIndex>?) {
        // A null list builds no rows, and putting the title id into each row id keeps rows stable
        // across rebuilds so Epoxy diffing can match them.
        data?.forEach { title ->
            AuthorTitleItemModel_()
                .id("authorList_${title.id}")
                .titleIndex(title)
                .onClick { view ->
                    AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
                    storeAuthorTitleListViewModel.onTitleClicked(titleId = title.id)
                }
                .addTo(this)
        }
    }

}
