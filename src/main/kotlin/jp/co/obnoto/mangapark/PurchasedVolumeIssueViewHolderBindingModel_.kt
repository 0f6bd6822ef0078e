/*
 * Binds one purchased volume or issue cell. It sizes the cover from the view data, loads the
 * chapter's image with Glide, sets the caption and wires the click target. All state comes in
 * through fluent setters, and chapter and viewData must both be set before the first bind.
 */
package jp.co.obnoto.mangapark

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.common.ext.dpToPx
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.view.PurchasedVolumeIssueViewData
import jp.co.obnoto.mangapark.data.model.view.thumbnailHeight
import jp.co.obnoto.mangapark.data.model.view.thumbnailWidth

/** One purchased volume or issue: its cover at the list's thumbnail size and its name; a tap reads it. */
class PurchasedVolumeIssueViewHolderBindingModel_ : EpoxyModel<View>() {
    /**
     * lateinit: binding throws if chapter() was never called; the same holds for viewData().
     */
    private lateinit var chapter: Chapter
    private lateinit var viewData: PurchasedVolumeIssueViewData
    private var onChapterClick: View.OnClickListener? = null
    private var imagePlaceholder: Drawable? = null

    override fun id(key: CharSequence?): PurchasedVolumeIssueViewHolderBindingModel_ = apply { super.id(key) }
    fun chapter(chapter: Chapter) = apply { this.chapter = chapter }
    fun viewData(viewData: PurchasedVolumeIssueViewData) = apply { this.viewData = viewData }
    fun onChapterClick(listener: View.OnClickListener?) = apply { onChapterClick = listener }
    fun imagePlaceholder(placeholder: Drawable?) = apply { imagePlaceholder = placeholder }

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        val image = view.findViewById<ImageView>(R.id.cell_image)
        // The thumbnail sizes are converted with dpToPx, so every cell bound with the same view
        // data gets the same pixel size on a given screen.
        image.layoutParams = image.layoutParams.apply {
            width = viewData.thumbnailWidth().dpToPx()
            height = viewData.thumbnailHeight().dpToPx()
        }
        // An empty image URL becomes null, so Glide shows the placeholder instead of loading an
        // empty string.
        Glide.with(image).load(chapter.imgUrl.ifEmpty { null }).placeholder(imagePlaceholder).into(image)
        view.findViewById<TextView>(R.id.cell_caption).text = chapter.name
        // A null listener clears a click handler left by an earlier binding of the recycled view.
        view.setOnClickListener(onChapterClick)
    }
}
