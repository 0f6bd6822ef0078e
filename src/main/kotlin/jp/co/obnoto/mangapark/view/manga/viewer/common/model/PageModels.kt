/*
 * Epoxy models for viewer pages, built on one base that loads each URL into its image view with
 * Glide. The base also turns touches into tap and double-tap callbacks that carry the touch
 * coordinates. The generic parameter is the concrete subclass, so the chained setters return that
 * type. Subclasses only pick the layout and the URL list: one image for horizontal and portrait
 * pages, or right then left for a landscape spread.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.common.model

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.airbnb.epoxy.EpoxyModel
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ComicPageItem

/**
 * One page of the viewer (the page controllers' page models): its image(s), a tap and a double
 * tap reported with where they fell.
 */
abstract class PageModel<M : PageModel<M>>(private val urls: List<String>) : EpoxyModel<View>() {
    private var tap: ((Float, Float) -> Unit)? = null
    private var doubleTap: ((Float, Float) -> Unit)? = null

    @Suppress("UNCHECKED_CAST")
    private fun self(): M = this as M

    override fun id(key: CharSequence?): M = self().also { super.id(key) }
    fun onTap(listener: (Float, Float) -> Unit): M = self().also { tap = listener }
    fun onPageTapped(listener: (Float, Float) -> Unit): M = onTap(listener)
    fun onDoubleTapped(listener: (Float, Float) -> Unit): M = self().also { doubleTap = listener }

    @SuppressLint("ClickableViewAccessibility")
    override fun bind(view: View) {
        // One URL uses the single image view. Otherwise the first URL goes to page_right and the
        // second to page_left, and zip drops any URLs past the second.
        val images = if (urls.size == 1) listOf(view.findViewById<ImageView>(R.id.page_image))
        else listOf(view.findViewById(R.id.page_right), view.findViewById(R.id.page_left))
        images.zip(urls).forEach { (image, url) ->
            if (url.isNotEmpty()) Glide.with(image).load(url).placeholder(R.color.viewer_page_placeholder).into(image)
            else { Glide.with(image).clear(image); image.setImageDrawable(null) }
        }
        // A new detector is made on each bind. Its callbacks read the listener fields when a
        // gesture ends, so listeners set after binding still apply.
        val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event is what lets the touch listener receive the rest of the
            // gesture.
            override fun onDown(e: MotionEvent) = true
            // Fires only after the double-tap timeout passes without a second tap. invoke returns
            // Unit, so the result is true exactly when a listener is set.
            override fun onSingleTapConfirmed(e: MotionEvent) = tap?.invoke(e.x, e.y) != null
            override fun onDoubleTap(e: MotionEvent) = doubleTap?.invoke(e.x, e.y) != null
        })
        view.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
    }

    /**
     * Removes the detector so a recycled view no longer reports to this model.
     */
    override fun unbind(view: View) = view.setOnTouchListener(null)

    override fun equals(other: Any?) = other is PageModel<*> && super.equals(other) && other.urls == urls
    override fun hashCode() = 31 * super.hashCode() + urls.hashCode()
}

class HorizontalPageModel(page: ComicPageItem.HorizontalPage) : PageModel<HorizontalPageModel>(listOf(page.imageUrl)) {
    override fun getDefaultLayout() = R.layout.item_viewer_page
}

class PortraitVerticalPageModel(page: ComicPageItem.PortraitVerticalPage) : PageModel<PortraitVerticalPageModel>(listOf(page.imageUrl)) {
    override fun getDefaultLayout() = R.layout.item_viewer_page
}

class LandscapePageModel(page: ComicPageItem.LandscapePage) : PageModel<LandscapePageModel>(listOf(page.rightUrl, page.leftUrl)) {
    override fun getDefaultLayout() = R.layout.item_viewer_landscape_page
}
