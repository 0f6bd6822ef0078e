/*
 * Draws one store row as a heading, a "more" footer and a nested EpoxyRecyclerView. StoreGroupView
 * binds the frame, and each subclass gives the tag, the title and the cells of the nested list. A
 * tap on a cell calls itemListener with the item id, the row's tag and the cell's position. The
 * listeners are read only when a tap happens, so they must be set before the reader taps.
 * onTagClick and onItemClick return Unit and cannot be chained.
 */
package jp.co.obnoto.mangapark.ui.top.store.view

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyRecyclerView
import jp.co.obnoto.mangapark.GridListItemModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.TitleCellModel
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import storetop.ChapterGroup
import storetop.StoreChapter
import storetop.TitleGroup

/**
 * A store row under its heading: "more" hands the row's tag to [onTagClick], a tapped item its id,
 * the row's tag and its position (0-based) to [onItemClick].
 */
abstract class StoreGroupView : EpoxyModel<View>() {
    protected var tagListener: ((StoreTag) -> Unit)? = null
    protected var itemListener: ((Int, StoreTag, Int) -> Unit)? = null

    fun onTagClick(listener: (StoreTag) -> Unit) {
        tagListener = listener
    }

    fun onItemClick(listener: (Int, StoreTag, Int) -> Unit) {
        itemListener = listener
    }

    protected abstract val tag: StoreTag
    protected abstract val title: String
    protected abstract fun buildItems(list: EpoxyRecyclerView)

    override fun getDefaultLayout() = R.layout.item_store_section

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.store_section_title).text = title
        // The footer's handler reads tagListener only when the footer is tapped, so a row bound
        // before its listener was set still reports the tag.
        view.findViewById<View>(R.id.footer).setOnClickListener { tagListener?.invoke(tag) }
        // RECOMMEND has no list to open (as in the comic detail), so its row shows no "more".
        view.findViewById<View>(R.id.footer).visibility = if (tag == StoreTag.RECOMMEND) View.GONE else View.VISIBLE
        buildItems(view.findViewById(R.id.recycler_view))
    }

    /**
     * This makes Epoxy save and restore the view state of the row, such as how far the nested list
     * has scrolled, when the row is recycled.
     */
    override fun shouldSaveViewState() = true
}

/** A row of volumes or magazine issues. */
class ChapterGroupView(private val group: ChapterGroup) : StoreGroupView() {
    override val tag get() = group.tag
    override val title get() = group.title

    /**
     * withModels rebuilds the nested list's models on every bind. The model ids are "chapter: "
     * plus the chapter id, so chapter ids must be unique within a group.
     */
    override fun buildItems(list: EpoxyRecyclerView) = list.withModels {
        group.chapters.forEachIndexed { position, chapter ->
            StoreChapterModel(chapter, View.OnClickListener { itemListener?.invoke(chapter.id, group.tag, position) })
                .id("chapter: ${chapter.id}")
                .addTo(this)
        }
    }

    /**
     * TitleCellModel draws the cell from clickListener, imageUrl and caption, so the listener is
     * set in init and is in place before the first bind.
     */
    private class StoreChapterModel(private val chapter: StoreChapter, listener: View.OnClickListener) : TitleCellModel() {
        init {
            clickListener = listener
        }

        override fun imageUrl() = chapter.thumbnailUrl
        override fun caption(view: View) = chapter.name
    }
}

/** A row of titles. */
class TitleGroupView(private val group: TitleGroup) : StoreGroupView() {
    override val tag get() = group.tag
    override val title get() = group.title

    override fun buildItems(list: EpoxyRecyclerView) = list.withModels {
        // The position is the index in group.titles, so a tap on the third title reports 2. The
        // ids are "title: " plus the title id, so title ids must be unique within a group.
        group.titles.forEachIndexed { position, title ->
            GridListItemModel().id("title: ${title.id}").item(title)
                .onClick(View.OnClickListener { itemListener?.invoke(title.id, group.tag, position) })
                .addTo(this)
        }
    }
}
