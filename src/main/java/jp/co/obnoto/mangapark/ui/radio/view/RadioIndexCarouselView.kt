/*
 * Epoxy model that shows the items list as a nested list inside its layout's recyclerView. Each
 * bind passes initialIndex and margin to the binding, attaches a new RadioIndexController and
 * hands it items. The controller then builds one RadioIndexItemModel per entry, and each item's
 * click sends its entry to onRadioIndexClick.
 */
package jp.co.obnoto.mangapark.ui.radio.view

import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import databinding.RadioIndexCarouselBinding
import entity.RadioIndex
import models.RadioIndexItemModel

abstract class RadioIndexCarouselView(
    val initialIndex: Int,
    val margin: Int,
    val items: List<RadioIndex>
) : EpoxyModelWithHolder<RadioIndexCarouselView.RadioIndexHolder>() {

    /**
     * Read when a click happens, not when models are built, so a callback set after bind still
     * applies; while it is null, clicks do nothing.
     */
    @JvmField
    var onRadioIndexClick: ((RadioIndex) -> Unit)? = null

    override fun bind(holder: RadioIndexHolder) {
        holder.binding.setInitialIndex(initialIndex)
        holder.binding.setMargin(margin)

        // A new controller is made on every bind, so a recycled holder never keeps models from its
        // previous bind.
        val controller = RadioIndexController()
        holder.binding.recyclerView.apply {
            setController(controller)
            setItemSpacingDp(8)
        }
        // setData hands items to buildModels as data, which fills the recycler.
        controller.setData(items)
    }

    inner class RadioIndexController : TypedEpoxyController<List<RadioIndex>>() {
        override fun buildModels(data: List<RadioIndex>?) {
            // Null data builds no items.
            data?.withIndex()?.forEach { indexedValue ->
                RadioIndexItemModel()
                    .apply {
                        // Ids come from list position, so equal entries still get distinct ids;
                        // the third entry gets id ("radioIndex", 2).
                        id("radioIndex", indexedValue.index.toLong())
                        radioIndex(indexedValue.value)
                        onClick { v ->
                            onRadioIndexClick?.invoke(indexedValue.value)
                        }
                        addTo(this@RadioIndexController)
                    }
            }
        }
    }

    class RadioIndexHolder : EpoxyHolder() {
        lateinit var binding: RadioIndexCarouselBinding

        override fun bindView(itemView: View) {
            binding = RadioIndexCarouselBinding.bind(itemView)
        }
    }
}
