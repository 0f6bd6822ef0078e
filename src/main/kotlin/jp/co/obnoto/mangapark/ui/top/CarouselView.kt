/*
 * An Epoxy model whose view is itself a nested EpoxyRecyclerView. Each bind rebuilds the inner
 * rows from items, one SmallCarouselModel per event, with an id built from the event's id.
 */
package jp.co.obnoto.mangapark.ui.top

import android.view.View
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyRecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.SmallCarouselModel
import jp.co.obnoto.mangapark.data.model.Event

/** A row of banners scrolled sideways; a tap hands its event and its position (0-based) to [onEvent]. */
class CarouselView(val items: List<Event>) : EpoxyModel<EpoxyRecyclerView>() {
    private var onEvent: ((Event, Int) -> Unit)? = null

    /**
     * The listener is read when a tap happens, so one set after bind still applies. With none set,
     * a tap does nothing.
     */
    fun onEvent(listener: (Event, Int) -> Unit) {
        onEvent = listener
    }

    override fun getDefaultLayout() = R.layout.item_store_carousel

    override fun bind(view: EpoxyRecyclerView) {
        view.withModels {
            items.forEachIndexed { position, event ->
                SmallCarouselModel().id("event: ${event.id}").event(event)
                    .onClickListener(View.OnClickListener { onEvent?.invoke(event, position) })
                    .addTo(this)
            }
        }
    }

    /**
     * Epoxy saves the nested list's view state, so its sideways scroll position survives recycling
     * and rebinding.
     */
    override fun shouldSaveViewState() = true
}
