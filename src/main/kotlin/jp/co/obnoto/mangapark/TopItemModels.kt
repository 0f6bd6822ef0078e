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

/*
 * The cells of the manga top's sections (view/manga/top/viewmodel, view/store/top/viewmodel):
 * an image, optionally a caption, and a click listener.
 */

/** Loads [url] into the cell's image, showing [placeholder] meanwhile. */
internal fun View.loadCellImage(url: String, placeholder: Drawable? = null) {
    val image = findViewById<ImageView>(R.id.cell_image)
    Glide.with(image).load(url).placeholder(placeholder).into(image)
}

internal fun View.setCellCaption(text: String) {
    findViewById<TextView>(R.id.cell_caption).text = text
}

/** One banner of a small carousel. */
class SmallCarouselModel : EpoxyModel<View>() {
    private lateinit var event: Event
    private var onClickListener: View.OnClickListener? = null

    override fun id(key: CharSequence?): SmallCarouselModel = apply { super.id(key) }
    fun event(event: Event) = apply { this.event = event }
    fun onClickListener(listener: View.OnClickListener?) = apply { onClickListener = listener }

    override fun getDefaultLayout() = R.layout.item_banner

    override fun bind(view: View) {
        view.loadCellImage(event.imgUrl)
        view.setOnClickListener(onClickListener)
    }
}

/** One title of a grid section. */
class GridListItemModel : EpoxyModel<View>() {
    private lateinit var item: TitleIndex
    private var placeholder: Drawable? = null
    private var onClick: View.OnClickListener? = null

    override fun id(key: CharSequence?): GridListItemModel = apply { super.id(key) }
    fun item(item: TitleIndex) = apply { this.item = item }
    fun placeholder(placeholder: Drawable?) = apply { this.placeholder = placeholder }
    fun onClick(listener: View.OnClickListener?) = apply { onClick = listener }

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        view.loadCellImage(item.thumbnailUrl, placeholder)
        view.setCellCaption(item.name)
        view.setOnClickListener(onClick)
    }
}

/** One chapter of a store section. */
class StoreModel : EpoxyModel<View>() {
    private lateinit var storeData: StoreData
    private lateinit var chapter: Chapter
    private var placeholder: Drawable? = null
    private var onClickListener: View.OnClickListener? = null

    override fun id(key: CharSequence?): StoreModel = apply { super.id(key) }
    fun storeData(storeData: StoreData) = apply { this.storeData = storeData }
    fun chapter(chapter: Chapter) = apply { this.chapter = chapter }
    fun placeholder(placeholder: Drawable?) = apply { this.placeholder = placeholder }
    fun onClickListener(listener: View.OnClickListener?) = apply { onClickListener = listener }

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        view.loadCellImage(chapter.imgUrl, placeholder)
        view.setCellCaption(chapter.fullName.trim())
        view.setOnClickListener(onClickListener)
    }
}

/** One wide title image of a wide carousel. */
class WideMultipleModel : EpoxyModel<View>() {
    private lateinit var titleIndex: TitleIndex
    private var onClickListener: View.OnClickListener? = null

    override fun id(key: CharSequence?): WideMultipleModel = apply { super.id(key) }
    fun titleIndex(titleIndex: TitleIndex) = apply { this.titleIndex = titleIndex }
    fun onClickListener(listener: View.OnClickListener?) = apply { onClickListener = listener }

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        view.loadCellImage(titleIndex.thumbnailUrl)
        view.setCellCaption(titleIndex.name)
        view.setOnClickListener(onClickListener)
    }
}

/** One title page of the chiramise carousel. */
class ChiramiseItemModel : EpoxyModel<View>() {
    private lateinit var item: ChiramiseItem
    private var placeholder: Drawable? = null
    private var onClick: View.OnClickListener? = null

    override fun id(key: CharSequence?): ChiramiseItemModel = apply { super.id(key) }
    fun item(item: ChiramiseItem) = apply { this.item = item }
    fun placeholder(placeholder: Drawable?) = apply { this.placeholder = placeholder }
    fun onClick(listener: View.OnClickListener?) = apply { onClick = listener }

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        view.loadCellImage(item.imageUrl, placeholder)
        view.setCellCaption(item.titleName)
        view.setOnClickListener(onClick)
    }
}

/** One comic of the time-sale list; the caption says when it has volumes on sale. */
class TimeSaleComicModel : EpoxyModel<View>() {
    private var thumbnailUrl = ""
    private var name = ""
    private var hasTimeSaleVolume = false
    private var clickListener: View.OnClickListener? = null

    fun thumbnailUrl(url: String) = apply { thumbnailUrl = url }
    fun name(name: String) = apply { this.name = name }
    fun hasTimeSaleVolume(has: Boolean) = apply { hasTimeSaleVolume = has }
    fun clickListener(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        view.loadCellImage(thumbnailUrl)
        view.setCellCaption(if (hasTimeSaleVolume) view.context.getString(R.string.time_sale_title, name) else name)
        view.setOnClickListener(clickListener)
    }
}
