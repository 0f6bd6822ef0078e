package jp.co.obnoto.mangapark.ui.top.store.view

import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import cb.Trace
import hb.TimeSaleComicItemModel
import vd.TimeSaleComicItemBinding
import zd.TitleIndex

/**
 * Epoxy model for the time-sale row; each bind builds a fresh child controller and feeds it
 * comics.
 */
abstract class TimeSaleComicListView(val comics: List<TitleIndex>) :
    EpoxyModelWithHolder<TimeSaleComicListView.TimeSaleComicHolder>() {
    inner class TimeSaleComicHolder : EpoxyHolder() {
        lateinit var binding: TimeSaleComicItemBinding

        override
        fun bindView(itemView: View) {
            binding = TimeSaleComicItemBinding.bind(itemView)
        }
    }

    var onMoreClicked: (() -> Unit)? = null
    var onItemClicked: ((TitleIndex, Int) -> Unit)? = null

    private inner class TimeSaleComicListController(
        private val onThumbnailClicked: ((TitleIndex, Int) -> Unit)? = null
    ) :
        TypedEpoxyController<List<TitleIndex>>() {
        override fun buildModels(data: List<TitleIndex>?) {
            // A null list builds no models, so the row shows no items.
            data ?: return
            data.forEachIndexed { i, comic ->
                TimeSaleComicItemModel()
                    .id("timeSaleComic: ${comic.id}")
                    .comic(comic)
                    .onClick { view ->
                        Trace.onClick(arrayOf<Any?>(this, comic, i, view))
                        onThumbnailClicked?.invoke(comic, i)
                    }
                    .addTo(this)
            }
        }
    }

    private fun dispatchMoreClick(view: View) {
        Trace.onClick(arrayOf<Any?>(this, view))
        onMoreClicked?.invoke()
    }

    /**
     * The controller is recreated per bind, so callbacks always read the current onItemClicked.
     */
    override fun B2(holder: TimeSaleComicHolder) {
        val controller = TimeSaleComicListController { comic, index ->
            onItemClicked?.invoke(comic, index)
        }

        holder.binding.apply {
            moreClickListener = View.OnClickListener { dispatchMoreClick(it) }

            recyclerView.apply {
                setController(controller)
                hasFixedSize()
            }
        }

        // setData runs after the controller is attached to recyclerView.
        controller.setData(comics)
    }

    override fun X2(): Boolean {
        return true
    }
}
