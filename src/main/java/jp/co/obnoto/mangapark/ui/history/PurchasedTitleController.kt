/*
 * Builds one Epoxy title row for each purchased title and sends row clicks to the view model with
 * that title's id and name.
 */
package jp.co.obnoto.mangapark.ui.history

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.TitleEpoxyModel
import jp.co.obnoto.mangapark.data.model.TitleIndex
import timber.log.Timber

class PurchasedTitleController(
    private val viewModel: PurchasedTitleViewModel
) : TypedEpoxyController<List<TitleIndex>>() {

    override fun buildModels(data: List<TitleIndex>?) {
        // A null list builds no rows.
        data?.forEachIndexed { i, t ->
            TitleEpoxyModel().apply {
                // Ids come from list position rather than title id, so rows are matched by
                // position when the list changes.
                id("purchasedPage_$i")
                Timber.d("check_url:${t.thumbnailUrl}")
                titleIndex(t)
                onClick { _ ->
                    viewModel.onTitleClicked(t.id, t.name)
                }
            }.addTo(this@PurchasedTitleController)
        }
    }
}
