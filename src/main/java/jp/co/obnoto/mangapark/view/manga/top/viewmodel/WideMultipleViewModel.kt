/*
 * Shows one WideMultipleSection as an Epoxy row made of a bound header plus a horizontal carousel
 * of titles. The section's items are read once when the model is constructed. Each bind passes
 * those items to the header binding and their titles to a fresh nested controller. A header tap
 * sends the items' action event to onItemClick. A title tap sends that title's genre and id to
 * onTitleClick.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.Gravity
import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import jp.co.obnoto.mangapark.WideMultipleModel
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.WideMultipleSection
import jp.co.obnoto.mangapark.databinding.WideMultiBinding

abstract class WideMultipleViewModel(
    val wideMultipleList: WideMultipleSection
) : EpoxyModelWithHolder<WideMultipleViewModel.WideMultipleHolder>() {

    /**
     * Lets Epoxy restore the carousel's scroll position when the row is recycled.
     */
    override fun shouldSaveViewState(): Boolean = true
    /**
     * Computed once at construction. Every later bind reuses this same object for both the header
     * and the carousel.
     */
    val items = wideMultipleList.items()
    var onItemClick: ((Event) -> Unit)? = null
    var onTitleClick: ((TitleGenre, Int?) -> Unit)? = null

    override fun bind(holder: WideMultipleHolder) {
        // Each tapped TitleIndex becomes its getTitleGenre() result plus its id, which are handed
        // to onTitleClick as the genre and nullable Int arguments.
        val wideMultiController = WideMultipleController { title ->
            onTitleClick?.invoke(title.getTitleGenre(), title.id)
        }
        holder.binding.setItems(items)
        holder.binding.setOnClickListener(View.OnClickListener{
            // The action's event is looked up at tap time, not at bind time.
            onItemClick?.invoke(items.action().event())
        })
        holder.binding.carousel.apply {
            setController(wideMultiController)
            hasFixedSize()
            setItemSpacingDp(10)

            // Skips snap attachment on recycled views that already have a fling listener, since
            // attaching a second SnapHelper throws.
            if (onFlingListener == null) {
                GravitySnapHelper(Gravity.START).attachToRecyclerView(this)
            }
        }
        wideMultiController.setData(items.titles())
    }

    inner class WideMultipleController(
        private val onImageClick: ((TitleIndex) -> Unit)? = null
    ): TypedEpoxyController<List<TitleIndex>>() {
        override fun buildModels(data: List<TitleIndex>) {
            if (data.isNotEmpty()) {
                data.forEach { titleIndex ->
                    WideMultipleModel()
                        .id("wideMulti: ${titleIndex.id}")
                        .titleIndex(titleIndex)
                        .onClickListener(View.OnClickListener{
                            onImageClick?.invoke(titleIndex)
                        })
                        .addTo(this)
                }
            }
        }
    }

    inner class WideMultipleHolder: EpoxyHolder() {
        lateinit var binding: WideMultiBinding
        override fun bindView(itemView: View) {
            binding = WideMultiBinding.bind(itemView)
        }
    }
}
