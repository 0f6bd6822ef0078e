package titleitem

import android.view.View
import domain.SortType
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Event
import titledetail.TitleDetailColors
import titledetail.TitleDetailRowModel

/** An event banner of the title. */
class MangaTitleDetailBannerModel(private val event: Event) : TitleDetailRowModel() {
    override val content: Any get() = event
    private var bannerClick: (() -> Unit)? = null

    fun onBannerClick(listener: () -> Unit) = apply { bannerClick = listener }

    override fun bind(view: View) {
        view.text(R.id.row_title, event.tagName.ifEmpty { event.url })
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        view.setOnClickListener { bannerClick?.invoke() }
    }
}

/** The chapter count with the oldest-first / newest-first switch; the chosen order is marked. */
class MangaTitleDetailSortOrderModel(private val sortType: SortType, private val colors: TitleDetailColors, private val count: Int) : TitleDetailRowModel() {
    override val content: Any get() = Triple(sortType, colors, count)
    private var ascendingClick: (() -> Unit)? = null
    private var descendingClick: (() -> Unit)? = null

    fun onAscendingClick(listener: () -> Unit) = apply { ascendingClick = listener }
    fun onDescendingClick(listener: () -> Unit) = apply { descendingClick = listener }

    override fun bind(view: View) {
        val context = view.context
        view.text(R.id.row_title, context.getString(R.string.title_detail_chapters, count))
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        view.button(R.id.row_action1, context.getString(R.string.title_detail_ascending), ascendingClick).isSelected = sortType == SortType.ASC
        view.button(R.id.row_action2, context.getString(R.string.title_detail_descending), descendingClick).isSelected = sortType == SortType.DESC
    }
}
