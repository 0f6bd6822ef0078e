/*
 * A title-detail row showing the chapter count and two order buttons, with the button for the
 * current SortType selected. The four listener setters fill only two fields: the ascending setter
 * fills the sort listener, and the descending setter fills the order listener.
 */
package sort

import android.view.View
import domain.SortType
import jp.co.obnoto.mangapark.R
import titledetail.TitleDetailColors
import titledetail.TitleDetailRowModel

/** The chapter count with the oldest-first (sort) and newest-first (order) buttons. */
class SortOrderModel(private val sortOrder: SortType, private val voiceDramaInfo: TitleDetailColors, private val totalSize: Int) : TitleDetailRowModel() {
    /**
     * Order, colours and count decide whether the row is redrawn; the listeners are not included.
     */
    override val content: Any get() = Triple(sortOrder, voiceDramaInfo, totalSize)
    private var sortClick: (() -> Unit)? = null
    private var orderClick: (() -> Unit)? = null

    fun onSortClick(listener: () -> Unit) = apply { sortClick = listener }
    fun onOrderClick(listener: () -> Unit) = apply { orderClick = listener }
    /**
     * Aliases: calling onAscendingClick after onSortClick replaces the earlier listener, because
     * both write sortClick.
     */
    fun onAscendingClick(listener: () -> Unit) = onSortClick(listener)
    fun onDescendingClick(listener: () -> Unit) = onOrderClick(listener)

    override fun bind(view: View) {
        val context = view.context
        // totalSize fills the format argument of title_detail_chapters.
        view.text(R.id.row_title, context.getString(R.string.title_detail_chapters, totalSize))
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        // The selected state follows sortOrder, so only the current order's button is highlighted.
        view.button(R.id.row_action1, context.getString(R.string.title_detail_ascending), sortClick).isSelected = sortOrder == SortType.ASC
        view.button(R.id.row_action2, context.getString(R.string.title_detail_descending), orderClick).isSelected = sortOrder == SortType.DESC
    }
}
