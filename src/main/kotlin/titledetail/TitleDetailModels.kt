/*
 * Epoxy models for the rows of a title's detail page. Most rows share one layout through
 * TitleDetailRowModel. Its helpers set or hide a text or a button, and its unbind clears what only
 * some rows set: a whole-row click, the third button and the header's colours. Rows compare by
 * their content value plus their class, so a listener set through the chaining builders never
 * makes two rows differ. The description-and-tags row has its own layout and comparison.
 */
package titledetail

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.google.android.flexbox.FlexboxLayout
import domain.Tag
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.view.manga.title_detail.ExpandableLayout
import jp.co.obnoto.mangapark.data.model.SearchCategory

/**
 * A row of the title detail (item_title_detail_row: title, sub line, state, two buttons) drawn
 * from [content]; rows with equal content are not drawn again.
 */
abstract class TitleDetailRowModel : EpoxyModel<View>() {
    /**
     * Needs a working equals and hashCode, such as a data class, a Pair or a list, because rows
     * compare through it.
     */
    protected abstract val content: Any

    override fun getDefaultLayout() = R.layout.item_title_detail_row

    /**
     * Hides the text view when the value is null or empty. The colour is applied only when given,
     * so a call without one keeps the colour the view already has.
     */
    protected fun View.text(id: Int, value: CharSequence?, color: Int? = null) = findViewById<TextView>(id).apply {
        text = value
        visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        color?.let(::setTextColor)
    }

    /**
     * Only a null label hides the button; an empty label stays visible. The click listener is
     * always replaced, and with a null onClick a tap does nothing.
     */
    protected fun View.button(id: Int, label: CharSequence?, onClick: (() -> Unit)?) = findViewById<Button>(id).apply {
        text = label
        visibility = if (label == null) View.GONE else View.VISIBLE
        setOnClickListener { onClick?.invoke() }
    }

    /** A header colours the row: the row's own background and text colours are kept first, for unbind. */
    protected fun View.keepDefaultColors() {
        // Saved only on the first call for a view, so a later header bind never stores header
        // colours as the defaults. The tag holds the background (possibly null), then the title,
        // sub and state text colours; unbind reads them back by index.
        if (getTag(R.id.row_title) == null) setTag(R.id.row_title, listOf(background) + listOf(R.id.row_title, R.id.row_sub, R.id.row_state).map { findViewById<TextView>(it).textColors })
    }

    /** A row view is shared by every kind of row: what only some rows set is cleared here. */
    override fun unbind(view: View) {
        // Volume, chapter and banner rows make the whole row clickable. Clearing this stops
        // another kind of row bound later to this view from reacting to taps.
        view.setOnClickListener(null)
        view.isClickable = false
        // Only the header sets the third button, so it is hidden here rather than by every row.
        view.findViewById<View>(R.id.row_action3).visibility = View.GONE
        (view.getTag(R.id.row_title) as? List<*>)?.let { saved ->
            view.background = saved[0] as Drawable?
            listOf(R.id.row_title, R.id.row_sub, R.id.row_state).forEachIndexed { i, id -> view.findViewById<TextView>(id).setTextColor(saved[i + 1] as ColorStateList) }
        }
    }

    /**
     * The class check keeps two different row kinds apart even when their content values are
     * equal.
     */
    override fun equals(other: Any?) = other is TitleDetailRowModel && other.javaClass == javaClass && super.equals(other) && other.content == content

    override fun hashCode() = 31 * super.hashCode() + content.hashCode()
}

/** Name, author and bookmarks of the title, with its bookmark, review and share buttons. */
class MangaTitleDetailHeaderTitleModel(private val title: TitleDetailTitle) : TitleDetailRowModel() {
    override val content: Any get() = title
    private var reviewClick: (() -> Unit)? = null
    private var bookmarkClick: (() -> Unit)? = null
    private var shareClick: (() -> Unit)? = null

    fun onReviewClick(listener: () -> Unit) = apply { reviewClick = listener }
    fun onBookmarkClick(listener: () -> Unit) = apply { bookmarkClick = listener }
    fun onShareClick(listener: () -> Unit) = apply { shareClick = listener }

    override fun bind(view: View) {
        // Must run before the colours below are applied, or the saved defaults would be this
        // title's colours.
        view.keepDefaultColors()
        view.setBackgroundColor(title.colors.background)
        view.text(R.id.row_title, title.name, title.colors.text)
        view.text(R.id.row_sub, title.author, title.colors.text)
        view.text(R.id.row_state, "♥ ${title.bookmarks}", title.colors.accent)
        val bookmark = if (title.isBookmarked) R.string.title_detail_bookmarked else R.string.title_detail_bookmark
        view.button(R.id.row_action1, view.context.getString(bookmark), bookmarkClick)
        view.button(R.id.row_action2, view.context.getString(R.string.title_detail_review), reviewClick)
        view.button(R.id.row_action3, view.context.getString(R.string.lab_title_share), shareClick)
    }
}

/** The number of chapters and the ranking category the title stands in (a link to that category). */
class MangaTitleDetailUpdateInfoModel(private val updateInfo: UpdateInfo, private val title: TitleDetailTitle) : TitleDetailRowModel() {
    override val content: Any get() = updateInfo to title.colors
    private var adTargetClick: ((SearchCategory) -> Unit)? = null

    fun onAdTargetClick(listener: (SearchCategory) -> Unit) = apply { adTargetClick = listener }

    override fun bind(view: View) {
        // The chapter count fills the format argument of the title_detail_chapters string.
        view.text(R.id.row_title, view.context.getString(R.string.title_detail_chapters, updateInfo.chapterCount))
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        // A tap hands the category shown back to the listener.
        view.button(R.id.row_action1, updateInfo.target.label) { adTargetClick?.invoke(updateInfo.target) }
        view.button(R.id.row_action2, null, null)
    }
}

/** The description and tags, folded until tapped; each tag links to its titles. */
class MangaTitleDetailExpandableLayoutModel(private val data: TitleDetailData) : EpoxyModel<View>() {
    private var tagClick: ((Tag) -> Unit)? = null
    private var ratingOpen: (() -> Unit)? = null

    fun onTagClick(listener: (Tag) -> Unit) = apply { tagClick = listener }
    fun onRatingOpen(listener: () -> Unit) = apply { ratingOpen = listener }

    override fun getDefaultLayout() = R.layout.item_title_detail_expandable

    override fun bind(view: View) {
        // The layout's root must be an ExpandableLayout; any other view fails this cast.
        val layout = view as ExpandableLayout
        view.findViewById<TextView>(R.id.title_detail_description).text = data.title.description
        val tags = view.findViewById<FlexboxLayout>(R.id.tag_Flexbox)
        // A recycled view still holds the tag buttons of its previous bind, so they are removed
        // before this title's are added.
        tags.removeAllViews()
        data.title.tags.forEach { tag ->
            tags.addView(Button(view.context).apply {
                text = "#${tag.name}"
                setOnClickListener { tagClick?.invoke(tag) }
            })
        }
        // Replaced on each bind. Only expanding calls the rating callback; collapsing does
        // nothing.
        layout.setListener(object : ExpandableLayout.Listener {
            override fun onExpanded(expandableLayout: ExpandableLayout) { ratingOpen?.invoke() }
            override fun onCollapsed(expandableLayout: ExpandableLayout) = Unit
        })
        layout.setOnClickListener { if (layout.isExpanded()) layout.collapse() else layout.expand() }
    }

    /**
     * Only the description and tags are compared, so other changes in data, such as the bookmark
     * count, do not rebind this row.
     */
    override fun equals(other: Any?) = other is MangaTitleDetailExpandableLayoutModel && super.equals(other) &&
        other.data.title.description == data.title.description && other.data.title.tags == data.title.tags

    /**
     * Hashes the tags only. Equal models have equal tags, so the hash still agrees with equals.
     */
    override fun hashCode() = 31 * super.hashCode() + data.title.tags.hashCode()
}

/** The read button: the next chapter to read. */
class MangaTitleDetailPurchaseButtonModel(private val chapter: Chapter, private val colors: TitleDetailColors) : TitleDetailRowModel() {
    /**
     * Two read buttons for the same chapter id and colours compare equal, however else their
     * chapters differ.
     */
    override val content: Any get() = chapter.id to colors
    private var purchaseClick: ((Int) -> Unit)? = null

    fun onPurchaseClick(listener: (Int) -> Unit) = apply { purchaseClick = listener }

    override fun bind(view: View) {
        view.text(R.id.row_title, null)
        view.text(R.id.row_sub, null)
        view.text(R.id.row_state, null)
        // button returns the Button, so the accent colour is set on the button itself; the chapter
        // name fills the label's format argument.
        view.button(R.id.row_action1, view.context.getString(R.string.title_detail_read, chapter.name)) { purchaseClick?.invoke(chapter.id) }
            .setBackgroundColor(colors.accent)
        view.button(R.id.row_action2, null, null)
    }
}

/** A comic volume of the title; it opens the volume's page. */
class MangaTitleDetailVolumeModel(private val volume: Volume, private val colors: TitleDetailColors) : TitleDetailRowModel() {
    override val content: Any get() = volume to colors
    private var volumeClick: (() -> Unit)? = null

    fun onVolumeClick(listener: () -> Unit) = apply { volumeClick = listener }

    override fun bind(view: View) {
        view.text(R.id.row_title, volume.title)
        view.text(R.id.row_sub, null)
        // A bought volume shows the purchased label in the accent colour; an unbought one has no
        // state text.
        view.text(R.id.row_state, if (volume.isPurchased) view.context.getString(R.string.title_detail_purchased) else null, colors.accent)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        view.setOnClickListener { volumeClick?.invoke() }
    }
}

/** A chapter: its name, how it can be read (free, coins, bought) and the last-read mark. */
class MangaTitleDetailChapterModel(
    val chapter: Chapter,
    private val colors: TitleDetailColors,
    private val latestChapterId: Int,
    private val lastReadChapterId: Int,
    private val nextChapterId: Int,
    private val isCompleted: Boolean
) : TitleDetailRowModel() {
    /**
     * Every constructor value is in the content, so a moved last-read mark or a new next chapter
     * rebinds the row.
     */
    override val content: Any get() = listOf(chapter, colors, latestChapterId, lastReadChapterId, nextChapterId, isCompleted)
    private var chapterClick: (() -> Unit)? = null

    fun onChapterClick(listener: () -> Unit) = apply { chapterClick = listener }

    override fun bind(view: View) {
        val context = view.context
        view.text(R.id.row_title, chapter.name)
        // Joins the sub name and, on the last-read chapter only, its label with two spaces. A sub
        // name "Part 1" gives "Part 1  " followed by the label. With neither, the line is empty
        // and hidden.
        view.text(R.id.row_sub, listOfNotNull(chapter.subName, context.getString(R.string.title_detail_last_read).takeIf { chapter.id == lastReadChapterId }).joinToString("  "))
        // FREE and YOMIKAESHI show the free label, PURCHASED the bought label and NOT_AVAILABLE no
        // state. Every other state shows the coin label filled with freePrice.
        view.text(R.id.row_state, when (chapter.accessState) {
            Chapter.AccessState.FREE, Chapter.AccessState.YOMIKAESHI -> context.getString(R.string.title_detail_free)
            Chapter.AccessState.PURCHASED -> context.getString(R.string.title_detail_purchased)
            Chapter.AccessState.NOT_AVAILABLE -> null
            else -> context.getString(R.string.title_detail_coins, chapter.freePrice)
        }, colors.accent)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        view.setOnClickListener { chapterClick?.invoke() }
    }
}
