package jp.co.obnoto.mangapark.ui.novel.title.detail

import android.view.View
import domain.SortType
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Event
import titledetail.TitleDetailColors
import titledetail.TitleDetailRowModel

/** A banner of the novel title detail; a tap hands its event on. */
class NovelTitleBannerModel(private val banner: Event) : TitleDetailRowModel() {
    override val content: Any get() = banner
    override fun id(key: CharSequence?): NovelTitleBannerModel = apply { super.id(key) }
    private var selected: ((Event) -> Unit)? = null

    fun onBannerSelected(listener: (Event) -> Unit) = apply { selected = listener }

    override fun bind(view: View) {
        view.text(R.id.row_title, banner.url)
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        view.setOnClickListener { selected?.invoke(banner) }
    }
}

/** The sort bar of the novel chapters: the chapter count and the two orders. */
class NovelChapterSortModel(private val sortOrder: SortType, private val theme: TitleDetailColors, private val totalSize: Int) : TitleDetailRowModel() {
    override val content: Any get() = listOf(sortOrder, theme, totalSize)
    override fun id(key: CharSequence?): NovelChapterSortModel = apply { super.id(key) }
    private var sortClick: (() -> Unit)? = null
    private var orderClick: (() -> Unit)? = null

    fun onSortClick(listener: () -> Unit) = apply { sortClick = listener }
    fun onOrderClick(listener: () -> Unit) = apply { orderClick = listener }

    override fun bind(view: View) {
        val context = view.context
        view.text(R.id.row_title, context.getString(R.string.title_detail_chapters, totalSize))
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        view.button(R.id.row_action1, context.getString(R.string.title_detail_ascending), sortClick).isEnabled = sortOrder != SortType.ASC
        view.button(R.id.row_action2, context.getString(R.string.title_detail_descending), orderClick).isEnabled = sortOrder != SortType.DESC
    }
}
