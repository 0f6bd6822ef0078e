/*
 * Renders a horizontal carousel of events that snaps to its start edge and reports each tap as the
 * tapped Event plus its index. r1 wires a fresh SmallCarouselController, whose callback forwards
 * to the model's onImageClick, and then hands it viewData.events. The controller turns each event
 * into a SmallCarousel item model with a click handler.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.view.View
import androidx.core.view.GravityCompat
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import databinding.SmallCarouselBinding
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.SmallCarouselData
import models.SmallCarousel
import snap.AlignedSnapHelper
import tracing.Tracer

@EpoxyModelClass(layout = R.layout.small_carousel)
abstract class SmallCarouselViewModel(
    val viewData: SmallCarouselData
) : EpoxyModelWithHolder<SmallCarouselViewModel.ViewHolder>() {
    inner class ViewHolder : EpoxyHolder() {
        lateinit var binding: SmallCarouselBinding

        override fun bindView(itemView: View) {
            binding = SmallCarouselBinding.bind(itemView)
        }
    }

    @EpoxyAttribute
    var onImageClick: ((Event, Int) -> Unit)? = null

    override fun N1() = true

    override fun r1(holder: ViewHolder) {
        // The callback reads onImageClick when a tap happens, so a value assigned after binding is
        // still the one used.
        val controller = SmallCarouselController { event, i ->
            onImageClick?.invoke(event, i)
        }
        holder.binding.carousel.run {
            setController(controller)

            hasFixedSize()
            setItemSpacingDp(5)

            // A snap helper stays attached to the RecyclerView across rebinds, so one is attached
            // only while the view has no fling listener. Attaching a second one would throw.
            if (onFlingListener == null) {
                AlignedSnapHelper(GravityCompat.START).attachToRecyclerView(this)
            }
        }
        controller.setData(viewData.events)
    }

    inner class SmallCarouselController(
        private val onImageClick: ((Event, Int) -> Unit)? = null
    ) : TypedEpoxyController<List<Event>>() {
        private fun onCarouselItemClick(
            smallCarouselController: SmallCarouselController,
            events: Event,
            i: Int,
            view: View
        ) {
            Tracer.trace(arrayOf<Any>(smallCarouselController, events, i, view))
            // The index is the zero-based position in the events list and is passed unchanged,
            // unlike the store and wide lists, which add one.
            smallCarouselController.onImageClick?.invoke(events, i)
        }

        override fun buildModels(data: List<Event>) {
            // An empty list builds no models, leaving the carousel blank.
            if (data.isNotEmpty()) {
                for ((i, events) in data.withIndex()) {
                    SmallCarousel().run {
                        id("smallCarousel: " + events.id)
                        item(events)
                        onClick { view ->
                            onCarouselItemClick(this@SmallCarouselController, events, i, view)
                        }
                        addTo(this@SmallCarouselController)
                    }
                }
            }
        }
    }
}
