/*
 * Shows a store row of free comics as an Epoxy model whose layout holds its own nested list. On
 * each bind, a new FreeComicsListController is attached to the binding's recyclerView and given
 * comicsList, and it builds one item model per comic. An item click goes from the item model
 * through the controller's lambda to onItemClicked. A footer click goes through dispatchMoreClick
 * to onMoreClicked. Both callbacks are read only when the click happens, so they may be assigned
 * after bind.
 */
package jp.co.obnoto.mangapark.ui.top.store.view

import android.view.View
import android.view.ViewParent
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.TimeSaleComicListBinding as FreeComicsItemBinding
import jp.co.obnoto.mangapark.data.model.TitleIndex

class FreeComicsListView(val comicsList: List<TitleIndex>) :
    EpoxyModelWithHolder<FreeComicsListView.FreeComicsHolder>() {
    inner class FreeComicsHolder : EpoxyHolder() {
        /**
         * Assigned in bindView, which Epoxy calls before bind, so bind can rely on it.
         */
        lateinit var binding: FreeComicsItemBinding

        override
        fun bindView(itemView: View) {
            binding = FreeComicsItemBinding.bind(itemView)
        }
    }

    override fun getDefaultLayout() = R.layout.item_store_free_comics

    override fun createNewHolder(parent: ViewParent) = FreeComicsHolder()

    /**
     * If this is null, a footer click still reaches the tracking hook but does nothing else.
     */
    var onMoreClicked: (() -> Unit)? = null
    var onItemClicked: ((TitleIndex, Int) -> Unit)? = null

    private inner class FreeComicsListController(
        private val onThumbnailClicked: ((TitleIndex, Int) -> Unit)? = null
    ) :
        TypedEpoxyController<List<TitleIndex>>() {
        override
        fun buildModels(data: List<TitleIndex>?) {
            data ?: return
            // i is the zero-based position in data and is passed back with the comic. Model ids
            // come from comic.id, so each id should appear only once for Epoxy to tell the items
            // apart.
            data.forEachIndexed { i, comic ->
                FreeComicsItemModel()
                    .id("freeComics: ${comic.id}")
                    .thumbnailUrl(comic.thumbnailUrl)
                    .title(comic.name)
                    .subtitle(comic.author)
                    .onClick { view ->
                        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
                        onThumbnailClicked?.invoke(comic, i)
                    }
                    .label(comic.pr)
                    .addTo(this@FreeComicsListController)
            }
        }
    }

    /**
     * Sends the click to the KARTE auto-track hook first, then forwards it to onMoreClicked.
     */
    private fun dispatchMoreClick(view: View) {
        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
        onMoreClicked?.invoke()
    }

    override fun bind(holder: FreeComicsHolder) {
        // A new controller is made on each bind, so the nested list is always rebuilt from this
        // model's comicsList.
        val controller = FreeComicsListController { comic, index ->
            onItemClicked?.invoke(comic, index)
        }

        holder.binding.apply {
            footerClickListener = View.OnClickListener { dispatchMoreClick(it) }

            recyclerView.apply {
                setController(controller)
                hasFixedSize()
            }
        }

        controller.setData(comicsList)
    }

    /**
     * Always true, so the nested list keeps its scroll position when the row is recycled.
     */
    override fun shouldSaveViewState(): Boolean {
        return true
    }
}
