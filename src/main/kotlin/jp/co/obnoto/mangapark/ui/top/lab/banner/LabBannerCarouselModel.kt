/*
 * Draws the lab tab's banners as one Epoxy row: bind clears the row container, then inflates one
 * image view per banner in list order, sizes it, loads its image with Glide and adds it. The tap
 * handler reads onBannerSelected only when a banner is tapped, so a listener set after bind still
 * receives the tapped banner.
 */
package jp.co.obnoto.mangapark.ui.top.lab.banner

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.airbnb.epoxy.EpoxyModel
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.response.lab.LabBanner

/** The lab tab's banners in a row that scrolls sideways; a tap hands the banner on. */
class LabBannerCarouselModel(private val banners: List<LabBanner>) : EpoxyModel<View>() {
    private var onBannerSelected: ((LabBanner) -> Unit)? = null

    override fun id(key: CharSequence?): LabBannerCarouselModel = apply { super.id(key) }
    fun onBannerSelected(listener: (LabBanner) -> Unit) = apply { onBannerSelected = listener }

    override fun getDefaultLayout() = R.layout.item_lab_banners

    override fun bind(view: View) {
        val row = view.findViewById<LinearLayout>(R.id.banner_row)
        // Epoxy can bind a recycled view again, and without clearing it every banner from the last
        // bind would stay in front of the new ones.
        row.removeAllViews()
        banners.forEach { banner ->
            View.inflate(view.context, R.layout.item_banner, null).let { it as ImageView }.apply {
                // The width is 280 dp turned into pixels and cut down to a whole number, so a
                // density of 2.0 gives 560 px and 2.625 gives 735 px.
                layoutParams = LinearLayout.LayoutParams(
                    (280 * resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT
                )
                contentDescription = banner.url
                setOnClickListener { onBannerSelected?.invoke(banner) }
                Glide.with(this).load(banner.imageUrl).into(this)
                row.addView(this)
            }
        }
    }
}
