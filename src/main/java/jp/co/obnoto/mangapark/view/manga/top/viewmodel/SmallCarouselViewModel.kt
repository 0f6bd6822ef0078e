/*
 * Shows one CarouselSection as a single Epoxy row holding a horizontal strip of event images. Each
 * bind builds a fresh nested controller, attaches it to the carousel in the holder's binding and
 * gives it the section's event list. A tap on any item is forwarded to onImageClick.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.Gravity
import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import jp.co.obnoto.mangapark.SmallCarouselModel
import jp.co.obnoto.mangapark.data.model.CarouselSection
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.databinding.SmallCarouselBinding

abstract class SmallCarouselViewModel(
    val viewData: CarouselSection
) : EpoxyModelWithHolder<SmallCarouselViewModel.SmallCarouselHolder>() {

    /**
     * Returning true makes Epoxy save and restore this row's view state, such as the nested
     * carousel's scroll position, when the row is recycled.
     */
    override fun shouldSaveViewState(): Boolean = true
    var onImageClick: ((Event) -> Unit)? = null

    override fun bind(holder: SmallCarouselHolder) {
        // The lambda reads onImageClick at tap time, not at bind time, so a listener assigned
        // after binding still gets the events.
        val carouselController = SmallCarouselController { event ->
            onImageClick?.invoke(event)
        }
        holder.binding.carousel.apply {
            setController(carouselController)
            hasFixedSize()
            setItemSpacingDp(5)

            // Attaching a SnapHelper to a RecyclerView that already has a fling listener throws,
            // so a recycled view that was snapped before is left as it is.
            if (onFlingListener == null) {
                GravitySnapHelper(Gravity.START).attachToRecyclerView(this)
            }
        }
        carouselController.setData(viewData.list)
    }

    inner class SmallCarouselController(
        private val onImageClick: ((Event) -> Unit)? = null
    ): TypedEpoxyController<List<Event>>() {
        override fun buildModels(data: List<Event>) {
            if (data.isNotEmpty()) {
                // An empty list builds no items. Each ID is built from eventCode, so events in one
                // list need distinct codes.
                data.forEach { event ->
                    SmallCarouselModel()
                        .id("smallCarousel: ${event.eventCode}")
                        .event(event)
                        .onClickListener(View.OnClickListener {
                            onImageClick?.invoke(event)
                        })
                        .addTo(this)
                }
            }
        }
    }

    inner class SmallCarouselHolder: EpoxyHolder() {
        lateinit var binding: SmallCarouselBinding
        override fun bindView(itemView: View) {
            binding = SmallCarouselBinding.bind(itemView)
        }
    }
}
