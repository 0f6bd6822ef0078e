/*
 * Builds the subscription list's top banner and a fixed notice row. The banner's image URL is
 * loaded into its root ImageView with Glide; the notice row binds nothing.
 */
package jp.co.obnoto.mangapark

import android.view.View
import android.widget.ImageView
import com.airbnb.epoxy.EpoxyModel
import com.bumptech.glide.Glide

/** The subscription list's banner that leads to how subscriptions work. */
class SubscriptionHowToBannerModel : EpoxyModel<View>() {
    private var imageUrl: String? = null
    private var clickListener: View.OnClickListener? = null

    fun imageUrl(url: String) = apply { imageUrl = url }

    fun clickListener(listener: View.OnClickListener) = apply { clickListener = listener }

    override fun getDefaultLayout() = R.layout.item_subscription_how_to_banner

    override fun bind(view: View) {
        // The root view must be an ImageView. With no URL set, Glide gets a null model and clears
        // the image.
        Glide.with(view).load(imageUrl).into(view as ImageView)
        view.setOnClickListener(clickListener)
    }
}

/** The notice under the banner about how magazines are delivered to subscribers. */
class SubscriptionMelodyNoticeModel : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_subscription_notice
}
