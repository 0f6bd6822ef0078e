/*
 * Epoxy model that renders a carousel of Chiramise items from ChiramiseData. Each bind builds a
 * placeholder drawable and a new ChiramiseController, binds the data to the layout and sets up the
 * carousel with a start-gravity snap helper. It then hands the item list to the controller, which
 * builds one ChiramiseItemModel per item. A click travels from ChiramiseClickListener to
 * controller.onImageClick and on to imageClickListener.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import jp.co.obnoto.mangapark.ChiramiseItemModel
import jp.co.obnoto.mangapark.databinding.ChiramiseBinding
import jp.co.obnoto.mangapark.data.model.ChiramiseData
import jp.co.obnoto.mangapark.data.model.ChiramiseData.ChiramiseItem
import jp.co.obnoto.mangapark.data.model.PlaceholderResource
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.util.DeviceUtils

abstract class ChiramiseViewModel(
        val viewData: ChiramiseData
) : EpoxyModelWithHolder<ChiramiseViewModel.ChiramiseHolder>() {

    /**
     * Lets Epoxy save and restore the carousel's view state, such as its scroll position, when
     * this model's view is recycled.
     */
    override fun shouldSaveViewState(): Boolean {
        return true
    }

    /**
     * Receives the genre and titleId of a clicked item.
     */
    var imageClickListener: ((TitleGenre, Int) -> Unit)? = null

    override fun bind(holder: ChiramiseHolder) {
        holder.binding.run {
            val placeholder = DeviceUtils.createPlaceholder(root.context,
                    PlaceholderResource.width(),
                    PlaceholderResource.height())
            val controller = ChiramiseController(
                    // Reads the listener at click time, so one set after binding still applies
                    onImageClick = { titleGenre, i -> imageClickListener?.invoke(titleGenre, i) },
                    placeholder = placeholder
            )
            setViewData(viewData)
            carousel.run {
                setController(controller)
                hasFixedSize()
                setItemSpacingDp(6)
                // A SnapHelper refuses to attach when an OnFlingListener is already set. A
                // recycled carousel may still carry one from an earlier bind, so a helper is
                // attached only when none is present.
                if (onFlingListener == null) {
                    GravitySnapHelper(Gravity.START)
                            .attachToRecyclerView(this)
                }
            }
            // setData makes the controller run buildModels with this list. A new controller is
            // made on each bind, so the models are rebuilt every time.
            controller.setData(viewData.items)
        }
    }

    inner class ChiramiseHolder : EpoxyHolder() {
        lateinit var binding: ChiramiseBinding

        override fun bindView(itemView: View) {
            binding = ChiramiseBinding.bind(itemView)
        }
    }

    inner class ChiramiseController(
            val onImageClick: ((TitleGenre, Int) -> Unit)? = null,
            private val placeholder: Drawable
    ) : TypedEpoxyController<List<ChiramiseItem>>() {
        override fun buildModels(data: List<ChiramiseItem>?) {
            // A null list builds no models. Ids are keyed by titleId so that Epoxy can match items
            // across rebuilds.
            data?.forEach {
                ChiramiseItemModel()
                        .id("chiramise: ${it.titleId}")
                        .item(it)
                        .placeholder(placeholder)
                        .onClick(ChiramiseClickListener(it, this))
                        .addTo(this)
            }
        }
    }
}
