/*
 * Epoxy model listing every SeiyuInitialChar except UNRECOGNIZED as a tappable item, in the enum's
 * declared order. It takes no data: bind creates an InitialCharController and lets the recycler
 * build models straight from the enum values. Each item displays only the constant's label, while
 * a click passes the whole constant to onInitialCharClick.
 */
package jp.co.obnoto.mangapark.ui.radio.view

import android.view.View
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import databinding.SearchBySeiyuCarouselBinding
import entity.SeiyuInitialChar
import models.SeiyuSearchItemModel

abstract class SearchBySeiyuCarouselView :
    EpoxyModelWithHolder<SearchBySeiyuCarouselView.SeiyuSearchHolder>() {

    @JvmField
    var onInitialCharClick: ((SeiyuInitialChar) -> Unit)? = null

    override fun bind(holder: SeiyuSearchHolder) {
        val controller = InitialCharController()

        holder.binding.recyclerView.apply {
            setItemSpacingDp(8)
            // Because the controller reads the enum itself, it uses the untyped controller, and
            // this call builds its models at once without a setData step.
            setControllerAndBuildModels(controller)
        }
    }

    inner class InitialCharController : EpoxyController() {
        override fun buildModels() {
            SeiyuInitialChar.values()
                // UNRECOGNIZED is no real initial, so it gets no item
                .filter { it != SeiyuInitialChar.UNRECOGNIZED }
                .withIndex()
                .forEach { indexedMap ->
                    SeiyuSearchItemModel()
                        .apply {
                            // The index is counted after filtering, so ids run from 0 with no gap
                            // where UNRECOGNIZED was removed.
                            id("seiyuSearch", indexedMap.index.toLong())
                            initialChar(indexedMap.value.label)
                            // The callback is looked up at click time; if it is null, the tap is
                            // ignored.
                            onClick { v ->
                                onInitialCharClick?.invoke(indexedMap.value)
                            }
                            addTo(this@InitialCharController)
                        }
                }
        }
    }

    class SeiyuSearchHolder : EpoxyHolder() {
        /**
         * Assigned in bindView, which must run before bind reads it, or a lateinit error is
         * thrown.
         */
        lateinit var binding: SearchBySeiyuCarouselBinding

        override fun bindView(itemView: View) {
            binding = SearchBySeiyuCarouselBinding.bind(itemView)
        }
    }
}
