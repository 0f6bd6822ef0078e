/*
 * Defines Epoxy models for the viewer's special pages. One is the end page, which hosts another
 * controller's models in a nested list. The others are full-page event and new-volume pages that
 * each show one image and call back on a tap. The private show loads a page image with a
 * placeholder, or clears the image when the url is empty.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.chapter.model

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.Event

private fun ImageView.show(url: String) {
    // Clearing the Glide request as well as the drawable stops an earlier load from landing on a
    // recycled view.
    if (url.isNotEmpty()) Glide.with(this).load(url).placeholder(R.color.viewer_page_placeholder).into(this)
    else { Glide.with(this).clear(this); setImageDrawable(null) }
}

/** The end page: the end-page controller's models in a list of their own. */
class EndPageModel(private val controller: EpoxyController) : EpoxyModel<View>() {
    override fun id(key: CharSequence?): EndPageModel = apply { super.id(key) }
    override fun getDefaultLayout() = R.layout.item_viewer_end_page_models

    override fun bind(view: View) {
        val list = view.findViewById<RecyclerView>(R.id.end_page_models)
        // The layout manager and adapter are set only when missing or different, so a rebind
        // reuses them; each bind still asks the controller to rebuild its models.
        if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(view.context)
        if (list.adapter !== controller.adapter) list.adapter = controller.adapter
        controller.requestModelBuild()
    }
}

/** A full-page event (title, chapter, web page, display-only) with its image; a tap opens it. */
class FullScreenAdModel(private val page: ComicPageItem.EventPortraitPage) : EpoxyModel<View>() {
    private var click: ((Event) -> Unit)? = null

    override fun id(key: CharSequence?): FullScreenAdModel = apply { super.id(key) }
    fun onClick(listener: (Event) -> Unit) = apply { click = listener }
    fun onEventClick(listener: (Event) -> Unit) = onClick(listener)
    override fun getDefaultLayout() = R.layout.item_viewer_page

    override fun bind(view: View) {
        view.findViewById<ImageView>(R.id.page_image).show(page.event.imgUrl)
        // With no listener the click handler is set to null; with a listener, a tap passes the
        // page's event to it.
        view.setOnClickListener(click?.let { listener -> View.OnClickListener { listener(page.event) } })
    }
}

/** A page telling of a new comic volume; a tap opens it. */
open class PortraitNewComicModel(private val page: ComicPageItem.NewComicPage) : EpoxyModel<View>() {
    private var click: ((ComicPageItem.NewComicPage) -> Unit)? = null

    override fun id(key: CharSequence?): PortraitNewComicModel = apply { super.id(key) }
    fun onClick(listener: (ComicPageItem.NewComicPage) -> Unit) = apply { click = listener }
    override fun getDefaultLayout() = R.layout.item_viewer_page

    override fun bind(view: View) {
        view.findViewById<ImageView>(R.id.page_image).show(page.imageUrl)
        // The handler is always set here, so a tap with no listener does nothing.
        view.setOnClickListener { click?.invoke(page) }
    }
}

/**
 * Binds exactly like the portrait form; only the class differs.
 */
class LandscapeNewComicModel(page: ComicPageItem.NewComicPage) : PortraitNewComicModel(page)
