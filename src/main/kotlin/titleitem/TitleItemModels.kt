/*
 * Adds the event banner row, built on the shared title-detail row, and names the sort switch row
 * through an alias of sort.SortOrderModel.
 */
package titleitem

import android.view.View
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Event
import titledetail.TitleDetailRowModel

/** An event banner of the title. */
class MangaTitleDetailBannerModel(private val event: Event) : TitleDetailRowModel() {
    override val content: Any get() = event
    private var bannerClick: (() -> Unit)? = null

    fun onBannerClick(listener: () -> Unit) = apply { bannerClick = listener }

    override fun bind(view: View) {
        // A banner without a tag name shows its url instead.
        view.text(R.id.row_title, event.tagName.ifEmpty { event.url })
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        // The whole row is the tap target; the shared unbind clears it.
        view.setOnClickListener { bannerClick?.invoke() }
    }
}

/** The chapter count with the oldest-first / newest-first switch; the chosen order is marked. */
typealias MangaTitleDetailSortOrderModel = sort.SortOrderModel
