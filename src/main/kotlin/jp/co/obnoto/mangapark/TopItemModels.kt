/*
 * Epoxy cell models for the top screens' carousels, grids and lists, all drawing one image, a
 * caption and a click target through one shared bind. Each subclass keeps its data through chained
 * setters that return the model itself, then supplies the image URL and caption text that
 * TitleCellModel.bind asks for. bind loads the URL with Glide into cell_image, writes the caption
 * into cell_caption and sets the cell's click listener. The data setters must run before the model
 * is bound, because the lateinit fields throw when read unset.
 */
package jp.co.obnoto.mangapark

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.ChiramiseData.ChiramiseItem
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.StoreData
import jp.co.obnoto.mangapark.data.model.TitleIndex

/**
 * A cell of the manga top's sections (view/manga/top/viewmodel, view/store/top/viewmodel): an
 * image, a caption under it and a click listener.
 */
abstract class TitleCellModel : EpoxyModel<View>() {
    /**
     * Shown by Glide until the image loads; it stays null, so no placeholder is drawn, for
     * subclasses without a placeholder setter (SmallCarouselModel, WideMultipleModel,
     * TimeSaleComicModel).
     */
    protected var placeholderDrawable: Drawable? = null
    /**
     * Set on the whole cell view in bind; null clears any listener left from a recycled view.
     */
    protected var clickListener: View.OnClickListener? = null

    protected abstract fun imageUrl(): String

    /**
     * The view is passed so a subclass can read string resources from its context, as
     * TimeSaleComicModel does.
     */
    protected abstract fun caption(view: View): String

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        val image = view.findViewById<ImageView>(R.id.cell_image)
        Glide.with(image).load(imageUrl()).placeholder(placeholderDrawable).into(image)
        // Safe call: a layout without cell_caption skips the caption instead of failing, while
        // cell_image has no such guard and must exist.
        view.findViewById<TextView>(R.id.cell_caption)?.text = caption(view)
        view.setOnClickListener(clickListener)
    }
}

/** One banner of a small carousel. */
class SmallCarouselModel : TitleCellModel() {
    private lateinit var event: Event

    /**
     * Overridden only to narrow the return type, so id() can sit in the same setter chain as
     * event() and onClickListener().
     */
    override fun id(key: CharSequence?): SmallCarouselModel = apply { super.id(key) }
    fun event(event: Event) = apply { this.event = event }
    fun onClickListener(listener: View.OnClickListener?) = apply { clickListener = listener }

    /**
     * Replaces item_title_cell, but bind still looks up cell_image, so item_banner needs that id.
     */
    override fun getDefaultLayout() = R.layout.item_banner
    override fun imageUrl() = event.imgUrl
    /**
     * Banners carry no caption; the empty string clears text left in a reused view.
     */
    override fun caption(view: View) = ""
}

/** One title of a grid section. */
class GridListItemModel : TitleCellModel() {
    private lateinit var item: TitleIndex

    override fun id(key: CharSequence?): GridListItemModel = apply { super.id(key) }
    fun item(item: TitleIndex) = apply { this.item = item }
    fun placeholder(placeholder: Drawable?) = apply { placeholderDrawable = placeholder }
    fun onClick(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun imageUrl() = item.thumbnailUrl
    override fun caption(view: View) = item.name
}

/** One chapter of a store section. */
class StoreModel : TitleCellModel() {
    private lateinit var storeData: StoreData
    private lateinit var chapter: Chapter

    override fun id(key: CharSequence?): StoreModel = apply { super.id(key) }
    fun storeData(storeData: StoreData) = apply { this.storeData = storeData }
    fun chapter(chapter: Chapter) = apply { this.chapter = chapter }
    fun placeholder(placeholder: Drawable?) = apply { placeholderDrawable = placeholder }
    fun onClickListener(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun imageUrl() = chapter.imgUrl
    /**
     * Trimmed so surrounding whitespace in the chapter name does not shift the caption: " Vol. 3 "
     * shows as "Vol. 3".
     */
    override fun caption(view: View) = chapter.fullName.trim()
}

/** One wide title image of a wide carousel. */
class WideMultipleModel : TitleCellModel() {
    private lateinit var titleIndex: TitleIndex

    override fun id(key: CharSequence?): WideMultipleModel = apply { super.id(key) }
    fun titleIndex(titleIndex: TitleIndex) = apply { this.titleIndex = titleIndex }
    fun onClickListener(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun imageUrl() = titleIndex.thumbnailUrl
    override fun caption(view: View) = titleIndex.name
}

/** One title page of the chiramise carousel. */
class ChiramiseItemModel : TitleCellModel() {
    private lateinit var item: ChiramiseItem

    override fun id(key: CharSequence?): ChiramiseItemModel = apply { super.id(key) }
    fun item(item: ChiramiseItem) = apply { this.item = item }
    fun placeholder(placeholder: Drawable?) = apply { placeholderDrawable = placeholder }
    fun onClick(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun imageUrl() = item.imageUrl
    override fun caption(view: View) = item.titleName
}

/** One comic of the time-sale list; the caption says when it has volumes on sale. */
class TimeSaleComicModel : TitleCellModel() {
    /**
     * Empty defaults let this model bind even if comic() was never called, unlike its
     * lateinit-based siblings.
     */
    private var thumbnailUrl = ""
    private var name = ""
    private var hasTimeSaleVolume = false

    fun thumbnailUrl(url: String) = apply { thumbnailUrl = url }
    fun name(name: String) = apply { this.name = name }
    fun hasTimeSaleVolume(has: Boolean) = apply { hasTimeSaleVolume = has }
    fun clickListener(listener: View.OnClickListener?) = apply { clickListener = listener }

    // The store tab's time-sale row (ui/top/store) names it TimeSaleComicItemModel.
    override fun id(key: CharSequence?): TimeSaleComicModel = apply { super.id(key) }
    /**
     * Copies the three fields out of the TitleIndex instead of keeping it, by chaining the
     * single-field setters.
     */
    fun comic(comic: TitleIndex) = thumbnailUrl(comic.thumbnailUrl).name(comic.name).hasTimeSaleVolume(comic.hasTimeSaleVolume)
    fun onClick(listener: View.OnClickListener?) = clickListener(listener)

    override fun imageUrl() = thumbnailUrl
    /**
     * With hasTimeSaleVolume true the name is formatted into the time_sale_title string resource;
     * with false the bare name shows, so a name "A" reads just "A".
     */
    override fun caption(view: View) =
        if (hasTimeSaleVolume) view.context.getString(R.string.time_sale_title, name) else name
}
