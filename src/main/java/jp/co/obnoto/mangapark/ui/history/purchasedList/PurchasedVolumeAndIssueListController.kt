/*
 * Builds one Epoxy row per entry in the state's chapters list, picking a purchased or
 * not-purchased row from each entry's isPurchased flag. Purchased rows forward taps with the
 * entry's id and type. Not-purchased rows also show the price and split taps three ways: the row
 * itself sends the whole entry, while purchase and sample send only its id. A null state or an
 * empty list builds no models.
 */
package jp.co.obnoto.mangapark.ui.history.purchasedList

import com.airbnb.epoxy.TypedEpoxyController
import tracing.Trace
import we.PurchasedVolumeAndIssueListState

class PurchasedVolumeAndIssueListController constructor(private val viewModel: PurchasedVolumeAndIssueListViewModel) :
    TypedEpoxyController<PurchasedVolumeAndIssueListState>() {

    override fun buildModels(state: PurchasedVolumeAndIssueListState?) {
        state ?: return
        state.chapters.forEach { volumeIssue ->
            if (volumeIssue.isPurchased) {
                purchasedVolumeIssueModel {
                    // The two id prefixes keep purchased and not-purchased rows with the same
                    // entry id distinct for Epoxy.
                    id("purchasedList_${volumeIssue.id}")
                    chapter(volumeIssue)
                    onClickListener { view ->
                        Trace.record(arrayOf<Any?>(this@PurchasedVolumeAndIssueListController, volumeIssue, view))
                        viewModel.onPurchasedClick(volumeIssue.id, volumeIssue.type)
                    }
                }
            } else {
                notPurchasedVolumeIssueModel {
                    id("notPurchasedVolumeAndIssue_${volumeIssue.id}")
                    chapter(volumeIssue)
                    price(volumeIssue.price)
                    onVolumeIssueClickListener { view ->
                        Trace.record(arrayOf<Any?>(this@PurchasedVolumeAndIssueListController, volumeIssue, view))
                        viewModel.onNotPurchasedClick(volumeIssue)
                    }
                    onPurchaseClickListener { view ->
                        Trace.record(arrayOf<Any?>(this@PurchasedVolumeAndIssueListController, volumeIssue, view))
                        viewModel.onPurchaseClick(volumeIssue.id)
                    }
                    onSampleClickListener { view ->
                        Trace.record(arrayOf<Any?>(this@PurchasedVolumeAndIssueListController, volumeIssue, view))
                        viewModel.onSampleClick(volumeIssue.id)
                    }
                }
            }
        }
    }
}
