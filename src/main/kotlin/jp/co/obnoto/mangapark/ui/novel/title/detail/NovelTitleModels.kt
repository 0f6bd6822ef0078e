/*
 * Row models for the novel title detail list, each built from loaded values and bound onto one
 * shared row view. That view has title, sub and state texts and two action buttons. Every bind
 * sets or clears all five slots, so a reused view keeps nothing from a previous row. Taps are not
 * handled here: each model holds optional callbacks that the builder sets through the fluent on…
 * methods before bind. Each content value gathers the inputs that its bind reads.
 */
package jp.co.obnoto.mangapark.ui.novel.title.detail

import android.view.View
import domain.SortType
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Event
import noveldetail.NovelTitle
import jp.co.obnoto.mangapark.data.model.SearchCategory
import titledetail.TitleDetailColors
import titledetail.TitleDetailRowModel

/** A banner of the novel title detail; a tap hands its event on. */
class NovelTitleBannerModel(private val banner: Event) : TitleDetailRowModel() {
    /**
     * The banner event itself is the row's content, so two banner rows with equal events give
     * equal content.
     */
    override val content: Any get() = banner
    override fun id(key: CharSequence?): NovelTitleBannerModel = apply { super.id(key) }
    /**
     * Stays null until onBannerSelected is called; a tap before that does nothing.
     */
    private var selected: ((Event) -> Unit)? = null

    /**
     * Returns the model itself, so the listener can be chained after construction and id.
     */
    fun onBannerSelected(listener: (Event) -> Unit) = apply { selected = listener }

    override fun bind(view: View) {
        // The banner shows its url as the row title; the other slots are cleared below.
        view.text(R.id.row_title, banner.url)
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        // The click is on the whole row, not on an action button, and passes the bound banner
        // event.
        view.setOnClickListener { selected?.invoke(banner) }
    }
}

/** The sort bar of the novel chapters: the chapter count and the two orders. */
class NovelChapterSortModel(private val sortOrder: SortType, private val theme: TitleDetailColors, private val totalSize: Int) : TitleDetailRowModel() {
    /**
     * All three constructor values go into content, so a change in order, colours or count changes
     * it.
     */
    override val content: Any get() = listOf(sortOrder, theme, totalSize)
    override fun id(key: CharSequence?): NovelChapterSortModel = apply { super.id(key) }
    private var sortClick: (() -> Unit)? = null
    private var orderClick: (() -> Unit)? = null

    fun onSortClick(listener: () -> Unit) = apply { sortClick = listener }
    fun onOrderClick(listener: () -> Unit) = apply { orderClick = listener }

    override fun bind(view: View) {
        val context = view.context
        // The title is the chapter count formatted into the chapters string, for example 12
        // chapters.
        view.text(R.id.row_title, context.getString(R.string.title_detail_chapters, totalSize))
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        // The ascending button runs sortClick and is disabled while the order is already ASC; with
        // ASC selected only the descending button can be tapped.
        view.button(R.id.row_action1, context.getString(R.string.title_detail_ascending), sortClick).isEnabled = sortOrder != SortType.ASC
        // The descending button runs orderClick, disabled while the order is DESC, so exactly one
        // of the two is enabled for either of these orders.
        view.button(R.id.row_action2, context.getString(R.string.title_detail_descending), orderClick).isEnabled = sortOrder != SortType.DESC
    }
}

/** The novel's name and author; the cover button bookmarks it, the synopsis button opens the synopsis. */
class NovelTitleHeaderModel(private val title: NovelTitle) : TitleDetailRowModel() {
    override val content: Any get() = title
    override fun id(key: CharSequence?): NovelTitleHeaderModel = apply { super.id(key) }
    private var coverClick: (() -> Unit)? = null
    private var synopsisClick: (() -> Unit)? = null

    fun onCoverClick(listener: () -> Unit) = apply { coverClick = listener }
    fun onSynopsisClick(listener: () -> Unit) = apply { synopsisClick = listener }

    override fun bind(view: View) {
        val context = view.context
        view.keepDefaultColors()
        // Background and both texts use the title's own theme colours instead of the view
        // defaults.
        view.setBackgroundColor(title.theme.background)
        view.text(R.id.row_title, title.name, title.theme.text)
        view.text(R.id.row_sub, title.author, title.theme.text)
        view.text(R.id.row_state, null)
        // The first button's label follows isBookmarked; its tap runs coverClick whatever the
        // current label is.
        view.button(R.id.row_action1, context.getString(if (title.isBookmarked) R.string.title_detail_bookmarked else R.string.title_detail_bookmark), coverClick)
        view.button(R.id.row_action2, context.getString(R.string.novel_synopsis), synopsisClick)
    }
}

/** The chapter count and the category the novel is ranked in; the category opens its ranking. */
class NovelTitleUpdateInfoModel(private val title: NovelTitle, private val novelTitle: NovelTitle) : TitleDetailRowModel() {
    /**
     * Content pairs the title with the chapter count, and the count is read from novelTitle rather
     * than title.
     */
    override val content: Any get() = title to novelTitle.chapters.size
    override fun id(key: CharSequence?): NovelTitleUpdateInfoModel = apply { super.id(key) }
    private var targetSelect: ((SearchCategory) -> Unit)? = null

    fun onTargetSelect(listener: (SearchCategory) -> Unit) = apply { targetSelect = listener }

    override fun bind(view: View) {
        val context = view.context
        view.text(R.id.row_title, null)
        // The count is taken from novelTitle; the first constructor argument only supplies the
        // category.
        view.text(R.id.row_sub, context.getString(R.string.title_detail_chapters, novelTitle.chapters.size))
        view.text(R.id.row_state, null)
        // The wrapping lambda always exists, so the button is tappable even with no listener; it
        // then does nothing. It passes title.category at tap time.
        view.button(R.id.row_action1, context.getString(R.string.novel_ranking), { targetSelect?.invoke(title.category) })
        view.button(R.id.row_action2, null, null)
    }
}

/** The synopsis: two lines, or all of it while open; the button opens or closes it. */
class NovelTitleExpandableModel(private val state: NovelTitleDetailState) : TitleDetailRowModel() {
    /**
     * Content pairs the description with the open flag, so opening or closing changes it even when
     * the text stays the same.
     */
    override val content: Any get() = state.novelTitle.description to state.isSynopsisOpen
    override fun id(key: CharSequence?): NovelTitleExpandableModel = apply { super.id(key) }
    private var synopsisChange: ((Boolean) -> Unit)? = null
    private var expandClick: (() -> Unit)? = null

    fun onSynopsisChange(listener: (Boolean) -> Unit) = apply { synopsisChange = listener }
    fun onExpandClick(listener: () -> Unit) = apply { expandClick = listener }

    override fun bind(view: View) {
        // The flag is read once per bind; the tap below acts on this captured value, not on a
        // later one.
        val open = state.isSynopsisOpen
        view.text(R.id.row_title, null)
        // Closed shows at most two lines; open lifts the limit with Int.MAX_VALUE.
        view.text(R.id.row_sub, state.novelTitle.description).maxLines = if (open) Int.MAX_VALUE else 2
        view.text(R.id.row_state, null)
        // The label reads close while open and the synopsis label while closed.
        view.button(R.id.row_action1, view.context.getString(if (open) R.string.novel_synopsis_close else R.string.novel_synopsis), {
            // expandClick runs first, then synopsisChange gets the opposite of the bound flag: a
            // tap on an open synopsis reports false.
            expandClick?.invoke()
            synopsisChange?.invoke(!open)
        })
        view.button(R.id.row_action2, null, null)
    }
}

/** A novel chapter: its name, its price or free / bought, and the marks of the newest and the one read last. */
class NovelTitleChapterModel(
    private val chapter: Chapter,
    private val theme: TitleDetailColors,
    private val latestChapterId: Int,
    private val readChapterId: Int
) : TitleDetailRowModel() {
    /**
     * Content includes both marker ids, so a change in the latest or last-read chapter changes
     * every chapter row's content.
     */
    override val content: Any get() = listOf(chapter, theme, latestChapterId, readChapterId)
    override fun id(key: CharSequence?): NovelTitleChapterModel = apply { super.id(key) }
    private var chapterClick: (() -> Unit)? = null

    fun onChapterClick(listener: () -> Unit) = apply { chapterClick = listener }

    override fun bind(view: View) {
        val context = view.context
        view.text(R.id.row_title, chapter.name)
        // Joins the sub name and any markers with two spaces; a chapter that is both latest and
        // last read shows the sub name, then the latest label, then the last-read label. Markers
        // that do not apply are dropped by listOfNotNull.
        view.text(R.id.row_sub, listOfNotNull(
            chapter.subName,
            context.getString(R.string.lab_title_latest).takeIf { chapter.id == latestChapterId },
            context.getString(R.string.title_detail_last_read).takeIf { chapter.id == readChapterId }
        ).joinToString("  "))
        // FREE and YOMIKAESHI both show the free label, PURCHASED shows the purchased label, and
        // every other state shows freePrice formatted as coins; the text uses the theme accent
        // colour.
        view.text(R.id.row_state, when (chapter.accessState) {
            Chapter.AccessState.FREE, Chapter.AccessState.YOMIKAESHI -> context.getString(R.string.title_detail_free)
            Chapter.AccessState.PURCHASED -> context.getString(R.string.title_detail_purchased)
            else -> context.getString(R.string.title_detail_coins, chapter.freePrice)
        }, theme.accent)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        // The whole row is the tap target; the click runs chapterClick without any argument.
        view.setOnClickListener { chapterClick?.invoke() }
    }
}
