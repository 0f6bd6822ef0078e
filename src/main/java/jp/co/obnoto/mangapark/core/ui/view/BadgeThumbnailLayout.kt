/*
 * A RelativeLayout that inflates layout_badge_thumbnail into itself and shows a thumbnail with at
 * most one badge: new, update or expiry. Each public setter first checks isDisplayable and, only
 * if it is true, passes a URL, badge, fallback drawable and genre to applyBadge. Title and radio
 * items take their genre from the model, while gravure items always pass GRABURE. applyBadge loads
 * the image, resets the badges, shows the one that matches and then invalidates. An item that is
 * not displayable leaves the previous image and badges as they were.
 */
package jp.co.obnoto.mangapark.core.ui.view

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

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.GravureItem as GravureIndex
import jp.co.obnoto.mangapark.data.model.RadioIndex as RadioIndexItem
import jp.co.obnoto.mangapark.data.model.TitleBadge
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex

import format.FormatUtils
import jp.co.obnoto.mangapark.util.ActivityBindings.ImageLoader
import jp.co.obnoto.mangapark.util.ActivityBindings.ViewUtils as ViewVisibility

/**
 * Badge付きサムネイルレイアウト
 */
@StabilityInferred(parameters = 1)
class BadgeThumbnailLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Because attachToRoot is true, the inflated views become children of this layout, so every
     * findViewById below resolves against them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_badge_thumbnail, this, true)
    }

    /**
     * 画像を中央で切り抜き、ImageViewを親いっぱいに広げる
     */
    private fun fitImageToBox(imageView: ImageView) {
        // CENTER_CROP scales the image to fill both dimensions and crops the overflow, keeping the
        // aspect ratio.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val layoutParams = imageView.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Setting layoutParams again requests a new layout, so the MATCH_PARENT sizes take effect.
        imageView.layoutParams = layoutParams
    }

    /**
     * バッジビュー更新
     */
    private fun updateBadgeViews(badge: TitleBadge) {
        // All three badges are hidden first so a reused view never keeps an earlier item's badge;
        // at most one is shown again below.
        ViewVisibility.hide(findViewById<View>(R.id.badge_new))
        ViewVisibility.hide(findViewById<View>(R.id.badge_update))
        ViewVisibility.hide(findViewById<View>(R.id.badge_expire))
        when (badge.badgeType()) {
            TitleBadge.BadgeType.NEW -> {
                ViewVisibility.show(findViewById<ImageView>(R.id.badge_new))
            }
            TitleBadge.BadgeType.UPDATE -> {
                ViewVisibility.show(findViewById<ImageView>(R.id.badge_update))
            }
            TitleBadge.BadgeType.EXPIRE -> {
                val text: String = FormatUtils.formatExpiry(badge.expireTime())
                // The expiry badge stays hidden if the formatted text is empty or expireTime is 0.
                // For example, an expireTime of 0L leaves badge_expire hidden even when
                // formatExpiry returns text.
                if (!TextUtils.isEmpty(text) && badge.expireTime() != 0L) {
                    ViewVisibility.show(findViewById<RelativeLayout>(R.id.badge_expire))
                    findViewById<TextView>(
                        R.id.badge_expire_text
                    ).text = text
                }
            }
            else -> {}
        }
    }

    /**
     * Resolves the fallback from a drawable resource through ContextCompat; a null result is
     * passed on unchanged.
     */
    private fun applyBadgeWithResource(url: String, badge: TitleBadge, resId: Int, genre: TitleGenre) {
        applyBadge(url, badge, ContextCompat.getDrawable(this.context, resId), genre)
    }

    private fun applyBadge(url: String, badge: TitleBadge, fallback: Drawable?, genre: TitleGenre) {
        val imageView = findViewById<ImageView>(R.id.thumbnail)
        // Only the LAB genre gets center-crop filling; any other genre keeps whatever scale type
        // and size the ImageView already has.
        if (genre === TitleGenre.LAB) {
            fitImageToBox(imageView)
        }
        ImageLoader.load(imageView, url, fallback)
        updateBadgeViews(badge)
        invalidate()
    }

    /**
     * Unlike setTitleIndex, the caller supplies the fallback drawable, and it may be null.
     */
    fun setTitleThumbnail(titleIndex: TitleIndex, fallback: Drawable?) {
        if (titleIndex.isDisplayable()) {
            applyBadge(titleIndex.thumbnailUrl(), titleIndex.badge(), fallback, titleIndex.genre())
        }
    }

    fun setGravureIndex(gravureIndex: GravureIndex) {
        if (gravureIndex.isDisplayable()) {
            // Gravure items carry no genre of their own, so GRABURE is passed; since it is not
            // LAB, fitImageToBox is skipped.
            applyBadgeWithResource(gravureIndex.thumbnail().url(), gravureIndex.badge(), R.drawable.fallback_gravure, TitleGenre.GRABURE)
        }
    }

    fun setRadioIndex(radioIndex: RadioIndexItem) {
        if (radioIndex.isDisplayable()) {
            applyBadgeWithResource(radioIndex.thumbnailUrl(), radioIndex.badge(), R.drawable.fallback_radio, radioIndex.genre())
        }
    }

    fun setTitleIndex(titleIndex: TitleIndex) {
        if (titleIndex.isDisplayable()) {
            applyBadgeWithResource(titleIndex.thumbnailUrl(), titleIndex.badge(), R.drawable.fallback_title, titleIndex.genre())
        }
    }
}
