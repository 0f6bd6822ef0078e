/*
 * Binds a horizontal carousel of chiramise items inside one Epoxy row. On each bind, the outer
 * model builds one shared placeholder drawable and a new inner controller, gives the carousel that
 * controller and an edge snap helper, and then feeds in the items. The controller turns each item
 * into a clickable child model. Clicks pass from the child model to the controller and then to the
 * outer model's imageClickListener, which is read at click time, so it may be set after binding.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import databinding.ChiramiseBinding
import dimens.ImageSize
import graphics.DrawableFactory
import instrumentation.Tracer
import itemmodel.ChiramiseEpoxyModel
import jp.co.obnoto.mangapark.model.ChiramiseData
import jp.co.obnoto.mangapark.model.TitleGenre
import snap.EdgeSnapHelper

abstract class ChiramiseViewModel(
    var viewData: ChiramiseData
) : EpoxyModelWithHolder<ChiramiseViewModel.ChiramiseHolder>() {

    /**
     * Receives genre, title id and 1-based rank; while null, image clicks do nothing.
     */
    var imageClickListener: ((TitleGenre, Int, Int) -> Unit)? = null

    override fun shouldSaveViewState() = true

    override fun bind(holder: ChiramiseHolder) {
        // Looks up imageClickListener when invoked instead of capturing it now, so a listener
        // assigned after bind still fires.
        val onImageClick: (TitleGenre, Int, Int) -> Unit = { genre, id, rank ->
            imageClickListener?.invoke(genre, id, rank)
        }
        val placeholder = DrawableFactory.createChiramisePlaceholder(
            context = holder.binding.root.context,
            width = ImageSize.width(),
            height = ImageSize.height()
        )
        val controller = ChiramiseController(
            onImageClick = onImageClick,
            placeholder = placeholder
        )
        with(holder.binding) {
            setViewData(this@ChiramiseViewModel.viewData)

            carousel.apply {
                setController(controller)
                hasFixedSize()
                setItemSpacingDp(6)
                // Attaches a snap helper only when no fling listener is set yet, so a recycled
                // carousel that already has one keeps it and does not get a second on rebind.
                if (onFlingListener == null) {
                    EdgeSnapHelper(Gravity.START).attachToRecyclerView(this)
                }
            }
        }

        controller.setData(viewData.items)
    }

    inner class ChiramiseHolder : EpoxyHolder() {

        lateinit var binding: ChiramiseBinding

        override fun bindView(itemView: View) {
            binding = ChiramiseBinding.bind(itemView)
        }
    }

    inner class ChiramiseController(
        private val onImageClick: ((TitleGenre, Int, Int) -> Unit)? = null,
        private val placeholder: Drawable?
    ) : TypedEpoxyController<List<ChiramiseData.ChiramiseItem>>() {

        override fun buildModels(data: List<ChiramiseData.ChiramiseItem>?) {
            if (data == null) return
            data.forEachIndexed { index, item ->
                ChiramiseEpoxyModel()
                    .id("chiramise: ${item.id}")
                    .chiramiseTitle(item)
                    .placeholder(placeholder)
                    .onClickListener { view ->
                        Tracer.record(arrayOf(this@ChiramiseController, item, index, view))
                        // The genre is always MANGA here, and the rank is 1-based: the third item,
                        // at index 2, reports rank 3.
                        onImageClick?.invoke(TitleGenre.MANGA, item.id, index + 1)
                    }
                    .addTo(this)
            }
        }
    }
}
