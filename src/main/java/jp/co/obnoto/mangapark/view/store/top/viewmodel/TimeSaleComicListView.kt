/*
 * An Epoxy model that shows a horizontal list of time-sale comics inside its own nested
 * RecyclerView. On bind, the model gives that RecyclerView a private typed controller and feeds it
 * the comics list. Taps on items and on the footer are forwarded to listener properties, which the
 * owner can set after the model is built.
 */
package jp.co.obnoto.mangapark.view.store.top.viewmodel

import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.TimeSaleComicModel
import jp.co.obnoto.mangapark.binding.TimeSaleComicListBinding
import jp.co.obnoto.mangapark.data.model.TitleIndex

/**
 * The comics list is fixed at construction, so showing different comics takes a new model
 * instance.
 */
abstract class TimeSaleComicListView(
        val comics: List<TitleIndex>
) : EpoxyModelWithHolder<TimeSaleComicListView.ComicViewHolder>() {

    /**
     * Nullable and read at click time, so a listener left unset makes taps do nothing rather than
     * fail.
     */
    var thumbnailClicked: ((TitleIndex) -> Unit)? = null
    var footerClickListener: (() -> Unit)? = null

    /**
     * Lets Epoxy save and restore the nested list's view state, such as its scroll position, when
     * the row is recycled.
     */
    override fun shouldSaveViewState(): Boolean {
        return true
    }

    /**
     * Every bind creates a fresh inner controller and replaces the one the RecyclerView held
     * before.
     */
    override fun bind(holder: ComicViewHolder) {
        val controller = TimeSaleComicListController(onThumbnailClicked = {
            thumbnailClicked?.invoke(it)
        })
        with(holder.binding) {
            // The binding variable wraps the model's lambda instead of copying it, so a listener
            // assigned later still takes effect.
            footerClickListener = View.OnClickListener { this@TimeSaleComicListView.footerClickListener?.invoke() }
            recyclerView.apply {
                setController(controller)
                hasFixedSize()
            }
        }
        // Data is set after the controller is attached, so the models build straight into the
        // visible list.
        controller.setData(comics)
    }

    inner class ComicViewHolder : EpoxyHolder() {
        lateinit var binding: TimeSaleComicListBinding

        override fun bindView(itemView: View) {
            binding = TimeSaleComicListBinding.bind(itemView)
        }
    }

    private inner class TimeSaleComicListController(
        private val onThumbnailClicked: ((TitleIndex) -> Unit)? = null
    ) : TypedEpoxyController<List<TitleIndex>>() {

        /**
         * A null or empty list adds no models, which leaves the nested list blank.
         */
        override fun buildModels(data: List<TitleIndex>?) {
            data?.let { comics ->
                if (comics.isNotEmpty()) {
                    comics.forEach { comic ->
                        TimeSaleComicModel()
                                .apply {
                                    // Ids come from the comic id, so duplicate comic ids in the
                                    // list would give duplicate model ids.
                                    id("timeSaleComic: ${comic.id}")
                                    thumbnailUrl(comic.thumbnailUrl)
                                    name(comic.name)
                                    hasTimeSaleVolume(comic.hasTimeSaleVolume)
                                    clickListener(View.OnClickListener {
                                        onThumbnailClicked?.invoke(comic)
                                    })
                                }
                                .addTo(this)
                    }
                }
            }
        }
    }
}
