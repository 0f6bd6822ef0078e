/*
 * Builds one StoreIssueItemModel per chapter of the response and routes each row's detail,
 * purchase, read and preview clicks to the view model; a null response or chapter list yields no
 * rows.
 */
package jp.co.obnoto.mangapark.ui.store.list.issue

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.StoreIssueItemModel
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.api.response.StoreIssueListResponse

class StoreIssueListController(private val issueViewModel: StoreIssueListViewModel) :
    TypedEpoxyController<StoreIssueListResponse>() {

    override fun buildModels(data: StoreIssueListResponse?) {
        data?.chapters.orEmpty().forEach { item: Chapter ->
            StoreIssueItemModel().apply {
                // Status is in the id, so a status change yields a new model rather than an update
                // of the old one.
                id("storeIssueList_${item.id}_${item.status}")
                chapter(item)
                onClickDetail { issueViewModel.openDetail(item.id) }
                onClickPurchase { issueViewModel.postPurchaseEvent(item) }
                onClickRead { issueViewModel.requestReadVolume(item) }
                onClickPreview { issueViewModel.requestPreviewVolume(item) }
                addTo(this@StoreIssueListController)
            }
        }
    }
}
