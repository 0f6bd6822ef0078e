/*
 * A RelativeLayout that inflates its own child views and shows one thumbnail image with at most
 * one badge overlay: a "new" icon, an "up" marker, or an expiry term. The public bind methods take
 * title, gravure or radio models and return early when the model has no badge or is not visible.
 * The variants that take a placeholder resource resolve it to a drawable first. Every path ends in
 * bindThumbnail, which loads the image, resets and shows the badge, then invalidates.
 */
package jp.co.obnoto.mangapark.view.common

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.GravureItem
import jp.co.obnoto.mangapark.data.model.RadioIndex
import jp.co.obnoto.mangapark.data.model.TitleBadge
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.util.TimeFormatter
import jp.co.obnoto.mangapark.util.view.ImageLoader
import jp.co.obnoto.mangapark.util.view.ViewUtils

class BadgeThumbnailLayout  @JvmOverloads constructor(
        context: Context?,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    init {
        // The views are attached directly to this layout, which is what lets the findViewById
        // lookups in bindThumbnail and updateBadges find the image and badge views.
        LayoutInflater.from(context).inflate(R.layout.badge_thumbnail_layout, this, true)
    }

    fun bindTitleIndex(titleIndex: TitleIndex, drawable: Drawable?) {
        // The method returns without touching any view when there is no badge, so the layout keeps
        // whatever it showed before.
        if (!titleIndex.hasBadge) return
        bindThumbnail(titleIndex.thumbnailUrl, titleIndex.badge, drawable, titleIndex.genre)
    }

    /**
     * Unlike bindTitleIndex, this binds even when the title has no badge.
     */
    fun bindTitle(title: TitleIndex, drawable: Drawable?) {
        bindThumbnail(title.thumbnailUrl, title.badge, drawable, title.genre)
    }

    fun setGravureIndex(gravureIndex: GravureItem) {
        if (!gravureIndex.isVisible) return

        bindThumbnailResource(gravureIndex.title.id,
                gravureIndex.badge,
                R.drawable.placeholder_movie,
                TitleGenre.GRABURE)
    }

    fun setRadioIndex(radioIndex: RadioIndex) {
        if (!radioIndex.isVisible) return

        bindThumbnailResource(radioIndex.id,
                radioIndex.badge,
                R.drawable.placeholder_seiyuthumbnail,
                radioIndex.genre)
    }

    fun setTitleIndex(titleIndex: TitleIndex) {
        // This is the same hasBadge guard as bindTitleIndex, but it takes a placeholder resource
        // instead of a drawable.
        if (!titleIndex.hasBadge) return

        bindThumbnailResource(titleIndex.thumbnailUrl,
                titleIndex.badge,
                R.drawable.placeholder_thumbnail,
                titleIndex.genre)
    }

    private fun bindThumbnail(url: String, badge: TitleBadge, placeholder: Drawable?, genre: TitleGenre) {
        val imageView = findViewById<ImageView>(R.id.main_image_image_view)

        // Only the LAB genre switches the image to center-crop at full size; the other genres keep
        // the scale type and size set in the layout.
        if (genre == TitleGenre.LAB) {
            imageView.setCenterCropFullSize()
        }

        ImageLoader.load(imageView, context, url, placeholder)
        updateBadges(badge)

        invalidate()
    }

    private fun bindThumbnailResource(url: String, badge: TitleBadge, placeholder: Int, genre: TitleGenre) {
        // getDrawable resolves the resource against the context theme and returns a nullable
        // drawable, which bindThumbnail accepts as is.
        val drawable = ContextCompat.getDrawable(context, placeholder)
        bindThumbnail(url, badge, drawable, genre)
    }

    private fun ImageView.setCenterCropFullSize() {
        scaleType = ImageView.ScaleType.CENTER_CROP

        // The image view comes from the inflated layout, so it already has layout params to cast.
        // Assigning them back on the next lines makes the view request a new layout with the new
        // size.
        val layoutParams = layoutParams as ViewGroup.LayoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.layoutParams = layoutParams
    }

    private fun updateBadges(badge: TitleBadge) {
        // Clear all icons
        ViewUtils.hide(findViewById<View>(R.id.icon_new_image_view))
        ViewUtils.hide(findViewById<View>(R.id.icon_up_text_view))
        ViewUtils.hide(findViewById<View>(R.id.term_relative_layout))

        // All three badge views were hidden just above, so at most one becomes visible. Badge
        // types not listed here leave all of them hidden.
        when (badge.type) {
            TitleBadge.BadgeType.NEW -> ViewUtils.show(findViewById<ImageView>(R.id.icon_new_image_view))
            TitleBadge.BadgeType.UPDATE -> ViewUtils.show(findViewById<ImageView>(R.id.icon_up_text_view))
            TitleBadge.BadgeType.EXPIRE -> {
                val text = TimeFormatter.format(badge.expireAt)
                // The term badge appears only when expireAt is non-zero and formats to non-empty
                // text; otherwise it stays hidden from the reset above.
                if (!TextUtils.isEmpty(text) && badge.expireAt != 0L) {
                    ViewUtils.show(findViewById<RelativeLayout>(R.id.term_relative_layout))
                    findViewById<TextView>(R.id.term_text_view).text = text
                }
            }
            else -> {
            }
        }
    }
}
