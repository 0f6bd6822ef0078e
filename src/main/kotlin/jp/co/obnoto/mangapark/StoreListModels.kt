/*
 * Binds the store's title rows and volume or issue rows through two shared View extensions, so
 * models that reuse a layout fill it the same way. The title helper fills name, author and the tap
 * target. The chapter helper fills name and price and shows only the action buttons that were
 * handed a listener. Each chapter model then relabels the fourth button: menu for volumes,
 * purchase for issues. The issue model is hand-written with lambda setters, which it turns into
 * click listeners at bind time.
 */
package jp.co.obnoto.mangapark

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** A title row (thumbnail placeholder, name, author) of the store lists; the whole row is the tap target. */
internal fun View.bindStoreTitle(titleIndex: TitleIndex, onClick: View.OnClickListener?) {
    // The thumbnail only gets a colour background here; no image is loaded into it.
    findViewById<ImageView>(R.id.search_title_thumbnail).setBackgroundResource(R.color.store_list_thumbnail)
    findViewById<TextView>(R.id.search_title_name).text = titleIndex.name
    findViewById<TextView>(R.id.search_title_author).text = titleIndex.author
    setOnClickListener(onClick)
}

/** A volume or issue row: name, price (or bought), and its buttons; a button without a listener is hidden. */
internal fun View.bindStoreChapter(chapter: Chapter, vararg buttons: Pair<Int, View.OnClickListener?>) {
    findViewById<TextView>(R.id.store_chapter_name).text = chapter.name
    // A locked chapter shows the read label in place of its coin label.
    findViewById<TextView>(R.id.store_chapter_price).text = if (chapter.isLocked) context.getString(R.string.store_list_read) else chapter.coinLabel
    listOf(R.id.store_chapter_detail, R.id.store_chapter_read, R.id.store_chapter_preview, R.id.store_chapter_extra).forEach { id ->
        val listener = buttons.firstOrNull { it.first == id }?.second
        findViewById<View>(id).apply {
            // Visibility follows the listener alone, so a row given only a read listener shows
            // only the read button.
            visibility = if (listener == null) View.GONE else View.VISIBLE
            setOnClickListener(listener)
        }
    }
}

/**
 * Shares the search-title layout and the title helper with PublishedMagazineTitleModel; the two
 * differ only in the name of the listener attribute.
 */
@EpoxyModelClass
abstract class TitleItemModel : EpoxyModel<View>() {
    @EpoxyAttribute lateinit var titleIndex: TitleIndex
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onClickListener: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_search_title

    override fun bind(view: View) = view.bindStoreTitle(titleIndex, onClickListener)
}

/**
 * Binds exactly as TitleItemModel does, with its listener named onClick.
 */
@EpoxyModelClass
abstract class PublishedMagazineTitleModel : EpoxyModel<View>() {
    @EpoxyAttribute lateinit var titleIndex: TitleIndex
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onClick: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_search_title

    override fun bind(view: View) = view.bindStoreTitle(titleIndex, onClick)
}

/** A newest-volumes row: detail, read, trial read, and the volume's menu. */
@EpoxyModelClass
abstract class VolumeItemModel : EpoxyModel<View>() {
    /**
     * Part of the diff, so a changed name, price or lock state rebinds the row.
     */
    @EpoxyAttribute lateinit var chapter: Chapter
    /**
     * Drives the fourth button, which bind relabels as the menu.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var selectChapterClickListener: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var volumeDetailClickListener: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var readVolumeClickListener: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var previewVolumeClickListener: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_store_chapter

    override fun bind(view: View) {
        view.bindStoreChapter(
            chapter,
            R.id.store_chapter_detail to volumeDetailClickListener,
            R.id.store_chapter_read to readVolumeClickListener,
            R.id.store_chapter_preview to previewVolumeClickListener,
            R.id.store_chapter_extra to selectChapterClickListener
        )
        // Runs after the helper so this label replaces the layout's text. The cast needs
        // store_chapter_extra to be a TextView or a subclass of it.
        view.findViewById<TextView>(R.id.store_chapter_extra).setText(R.string.store_list_menu)
    }
}

/** A newest-issues row: detail, read, trial read and buy; made directly by its controller. */
class StoreIssueItemModel : EpoxyModel<View>() {
    /**
     * lateinit: chapter() must be called before the row binds.
     */
    private lateinit var chapter: Chapter
    private var detail: (() -> Unit)? = null
    private var purchase: (() -> Unit)? = null
    private var read: (() -> Unit)? = null
    private var preview: (() -> Unit)? = null

    fun chapter(chapter: Chapter) = apply { this.chapter = chapter }
    fun onClickDetail(listener: () -> Unit) = apply { detail = listener }
    fun onClickPurchase(listener: () -> Unit) = apply { purchase = listener }
    fun onClickRead(listener: () -> Unit) = apply { read = listener }
    fun onClickPreview(listener: () -> Unit) = apply { preview = listener }

    override fun getDefaultLayout() = R.layout.item_store_chapter

    override fun bind(view: View) {
        view.bindStoreChapter(
            chapter,
            R.id.store_chapter_detail to detail?.let { f -> View.OnClickListener { f() } },
            R.id.store_chapter_read to read?.let { f -> View.OnClickListener { f() } },
            R.id.store_chapter_preview to preview?.let { f -> View.OnClickListener { f() } },
            R.id.store_chapter_extra to purchase?.let { f -> View.OnClickListener { f() } }
        )
        view.findViewById<TextView>(R.id.store_chapter_extra).setText(R.string.store_list_purchase)
    }
}
