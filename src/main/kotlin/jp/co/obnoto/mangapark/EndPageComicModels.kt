/*
 * Binds one cover cell of a horizontal row. It sizes the cell and its image from attributes, loads
 * the cover with Glide and toggles the owned mark. Sizes are applied on every bind, so a recycled
 * cell always takes this model's width and height.
 */
package jp.co.obnoto.mangapark

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import com.bumptech.glide.Glide

/** A cover cell of the comic end page's same-series row: cover, title, subtitle, bought mark; [columns] is the cell's width. */
@EpoxyModelClass
abstract class ChapterItemModel : EpoxyModel<View>() {
    @EpoxyAttribute @JvmField var title: String = ""
    @EpoxyAttribute @JvmField var subtitle: String = ""
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onClick: View.OnClickListener? = null
    @EpoxyAttribute @JvmField var imageUrl: String = ""
    /**
     * Written straight into the cell's layout width in pixels, not read as a column count; left at
     * 0, the cell gets zero width.
     */
    @EpoxyAttribute @JvmField var columns: Int = 0
    /**
     * Height in pixels for the cover image only; the cell's own height is left to the layout.
     */
    @EpoxyAttribute @JvmField var height: Int = 0
    /**
     * Left out of the hash, so a new drawable instance alone does not rebind the cell.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var placeholder: Drawable? = null
    @EpoxyAttribute @JvmField var isOwned: Boolean = false

    override fun getDefaultLayout() = R.layout.item_end_page_comic_cell

    override fun bind(view: View) {
        view.layoutParams = view.layoutParams?.apply { width = columns }
        view.findViewById<ImageView>(R.id.cell_image).apply {
            layoutParams = layoutParams.apply { height = this@ChapterItemModel.height }
            // An empty URL becomes null, so Glide takes its null-model path and shows the
            // placeholder rather than trying to load an empty string.
            Glide.with(this).load(imageUrl.ifEmpty { null }).placeholder(placeholder).into(this)
        }
        view.findViewById<TextView>(R.id.cell_title).text = title
        view.findViewById<TextView>(R.id.cell_subtitle).text = subtitle
        // GONE also drops the mark's space, so unowned cells lay out as if the mark were absent.
        view.findViewById<View>(R.id.cell_owned).visibility = if (isOwned) View.VISIBLE else View.GONE
        view.setOnClickListener(onClick)
    }
}
