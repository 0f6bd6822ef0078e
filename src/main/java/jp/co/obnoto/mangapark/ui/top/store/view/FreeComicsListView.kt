package jp.co.obnoto.mangapark.ui.top.store.view

import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import cb.Trace
import hb.FreeComicsItemModel
import vd.FreeComicsItemBinding
import zd.TitleIndex

/**
 * Epoxy model that hosts a horizontal list of free comics; it builds its own child controller each
 * time it is bound and feeds it comicsList.
 */
abstract class FreeComicsListView(val comicsList: List<TitleIndex>) :
    EpoxyModelWithHolder<FreeComicsListView.FreeComicsHolder>() {
    inner class FreeComicsHolder : EpoxyHolder() {
        lateinit var binding: FreeComicsItemBinding

        override
        fun bindView(itemView: View) {
            binding = FreeComicsItemBinding.bind(itemView)
        }
    }

    var onMoreClicked: (() -> Unit)? = null
    var onItemClicked: ((TitleIndex, Int) -> Unit)? = null

    private inner class FreeComicsListController(
        private val onThumbnailClicked: ((TitleIndex, Int) -> Unit)? = null
    ) :
        TypedEpoxyController<List<TitleIndex>>() {
        override
        fun buildModels(data: List<TitleIndex>?) {
            // A null list builds no models, so the inner list stays empty.
            data ?: return
            // Item ids come from comic.id, so two comics with the same id would collide within
            // this list.
            data.forEachIndexed { i, comic ->
                FreeComicsItemModel()
                    .id("freeComics: ${comic.id}")
                    .thumbnailUrl(comic.thumbnailUrl)
                    .title(comic.title)
                    .subtitle(comic.subtitle)
                    .onClick { view ->
                        Trace.onClick(arrayOf<Any?>(this@FreeComicsListController, comic, i, view))
                        // The position passed on is the index within comicsList, not an adapter
                        // position.
                        onThumbnailClicked?.invoke(comic, i)
                    }
                    .label(comic.label)
                    .addTo(this@FreeComicsListController)
            }
        }
    }

    private fun dispatchMoreClick(view: View) {
        Trace.onClick(arrayOf<Any?>(this, view))
        onMoreClicked?.invoke()
    }

    /**
     * A new controller is created on every bind, so no model state carries over from a previous
     * bind.
     */
    override fun B2(holder: FreeComicsHolder) {
        val controller = FreeComicsListController { comic, index ->
            onItemClicked?.invoke(comic, index)
        }

        holder.binding.apply {
            moreClickListener = View.OnClickListener { dispatchMoreClick(it) }

            recyclerView.apply {
                // The controller is attached before setData so the built models reach this
                // RecyclerView.
                setController(controller)
                hasFixedSize()
            }
        }

        controller.setData(comicsList)
    }

    /**
     * Always true, so this model is shared across spans rather than taking a single cell.
     */
    override fun X2(): Boolean {
        return true
    }
}
