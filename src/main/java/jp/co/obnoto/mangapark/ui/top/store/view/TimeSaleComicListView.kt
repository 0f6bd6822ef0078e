/*
 * Shows a time-sale row in the store as an Epoxy model that holds a nested list of comics. On each
 * bind, a TimeSaleComicListController is created, attached to the binding's recyclerView and given
 * comics. It adds one item model per comic, keyed by the comic's id and carrying the whole
 * TitleIndex. An item click reaches onItemClicked with the comic and its index, and a footer click
 * reaches onMoreClicked, each after a KARTE auto-track call.
 */
package jp.co.obnoto.mangapark.ui.top.store.view

import android.view.View
import android.view.ViewParent
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.TimeSaleComicListBinding as TimeSaleComicItemBinding
import jp.co.obnoto.mangapark.TimeSaleComicModel as TimeSaleComicItemModel
import jp.co.obnoto.mangapark.data.model.TitleIndex

class TimeSaleComicListView(val comics: List<TitleIndex>) :
    EpoxyModelWithHolder<TimeSaleComicListView.TimeSaleComicHolder>() {
    inner class TimeSaleComicHolder : EpoxyHolder() {
        lateinit var binding: TimeSaleComicItemBinding

        override
        fun bindView(itemView: View) {
            binding = TimeSaleComicItemBinding.bind(itemView)
        }
    }

    override fun getDefaultLayout() = R.layout.item_store_time_sale

    override fun createNewHolder(parent: ViewParent) = TimeSaleComicHolder()

    var onMoreClicked: (() -> Unit)? = null
    /**
     * Receives the tapped comic and its zero-based index in comics. If this is null, an item tap
     * is only tracked.
     */
    var onItemClicked: ((TitleIndex, Int) -> Unit)? = null

    private inner class TimeSaleComicListController(
        private val onThumbnailClicked: ((TitleIndex, Int) -> Unit)? = null
    ) :
        TypedEpoxyController<List<TitleIndex>>() {
        override fun buildModels(data: List<TitleIndex>?) {
            // With no data, no models are added and the nested list stays empty.
            data ?: return
            data.forEachIndexed { i, comic ->
                TimeSaleComicItemModel()
                    .id("timeSaleComic: ${comic.id}")
                    .comic(comic)
                    .onClick { view ->
                        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
                        onThumbnailClicked?.invoke(comic, i)
                    }
                    .addTo(this)
            }
        }
    }

    private fun dispatchMoreClick(view: View) {
        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
        onMoreClicked?.invoke()
    }

    override fun bind(holder: TimeSaleComicHolder) {
        // A fresh controller on every bind keeps the nested list from showing models built for a
        // row that used this holder before.
        val controller = TimeSaleComicListController { comic, index ->
            onItemClicked?.invoke(comic, index)
        }

        holder.binding.apply {
            footerClickListener = View.OnClickListener { dispatchMoreClick(it) }

            recyclerView.apply {
                setController(controller)
                hasFixedSize()
            }
        }

        controller.setData(comics)
    }

    /**
     * Returning true lets Epoxy save and restore the nested list's view state, such as its scroll
     * offset, when the row is recycled.
     */
    override fun shouldSaveViewState(): Boolean {
        return true
    }
}
