/*
 * Epoxy model that shows a GridListModel's state. The layout gets the grid data and a whole-grid
 * click listener that fires the link's event. An inner recycler view shows the first spanCount
 * titles through a GridListController. A title click travels from GridListClickListener to
 * controller.onImageClick and on to imageClickListener, which is read at click time.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.graphics.drawable.Drawable
import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import jp.co.obnoto.mangapark.GridListItemModel
import jp.co.obnoto.mangapark.databinding.GridListBinding
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.GridListModel
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.imageSize
import jp.co.obnoto.mangapark.shared.util.DimenConverter
import jp.co.obnoto.mangapark.util.DeviceUtils

abstract class GridListViewModel(
        val gridList: GridListModel
) : EpoxyModelWithHolder<GridListViewModel.GridListHolder>() {

    /**
     * Captured when the model is created, and every bind uses this captured value.
     */
    private val gridData = gridList.state

    /**
     * This value also caps how many titles are shown: with five titles, take(3) keeps the first
     * three.
     */
    private val spanCount = 3

    override fun shouldSaveViewState(): Boolean {
        return true
    }

    var imageClickListener: ((TitleGenre, Int) -> Unit)? = null
    var eventClickListener: ((Event) -> Unit)? = null


    override fun bind(holder: GridListHolder) {
        holder.binding.run {
            setGridData(gridData)
            setClickListener(View.OnClickListener { view ->
                AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
                // Sends the grid link's event, and nothing happens if eventClickListener is unset.
                eventClickListener?.invoke(gridData.link.event)
            })
            bindView(this)
        }
    }

    /**
     * Creates a new placeholder and controller on each bind, so nothing from an earlier bind's
     * controller carries over.
     */
    private fun bindView(binding: GridListBinding) {
        // Width and height are both the converted imageSize, so the placeholder is square.
        val placeholder = DeviceUtils.createGridPlaceholder(
                binding.root.context,
                DimenConverter.convert(gridList.imageSize()),
                DimenConverter.convert(gridList.imageSize())
        )
        val controller = GridListController(
                // Reads the listener at click time, so one set after binding still applies
                onImageClick = { genre, i -> imageClickListener?.invoke(genre, i) },
                placeholder = placeholder
        )
        binding.recyclerView.run {
            setController(controller)
            setHasFixedSize(true)
        }
        // At most spanCount titles, one row of the grid, are set as data.
        controller.setData(gridData.titles.take(spanCount))
    }

    inner class GridListHolder : EpoxyHolder() {
        lateinit var binding: GridListBinding

        override fun bindView(itemView: View) {
            binding = GridListBinding.bind(itemView)
        }
    }

    inner class GridListController(
            val onImageClick: (TitleGenre, Int) -> Unit,
            private val placeholder: Drawable
    ) : TypedEpoxyController<List<TitleIndex>>() {
        override fun buildModels(data: List<TitleIndex>?) {
            // A null list builds no models. Ids are keyed by title id so that Epoxy can match
            // items across rebuilds.
            data?.forEach {
                GridListItemModel()
                        .id("gridList: ${it.id}")
                        .item(it)
                        .placeholder(placeholder)
                        .onClick(GridListClickListener(it, this))
                        .addTo(this)
            }
        }
    }
}
