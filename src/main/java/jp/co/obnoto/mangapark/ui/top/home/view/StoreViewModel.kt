/*
 * Shows a store section as a grid of chapters under a header with an action button. r1 binds the
 * StoreSection into the layout and routes the action button to onActionClick. It also gives the
 * inner RecyclerView a GridLayoutManager and a StoreController that share viewData.spanCount. The
 * controller receives both the section and its chapters and builds one StoreItem per chapter, with
 * a label derived from its labelType. Taps reach onChapterClick as the chapter plus a one-based
 * position.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.Typed2EpoxyController
import databinding.StoreBinding
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Chapter
import jp.co.obnoto.mangapark.model.ChapterLabel
import jp.co.obnoto.mangapark.model.StoreSection
import models.StoreItem
import tracing.Tracer

@EpoxyModelClass(layout = R.layout.store)
abstract class StoreViewModel(
    val viewData: StoreSection
) : EpoxyModelWithHolder<StoreViewModel.ViewHolder>() {
    inner class ViewHolder : EpoxyHolder() {
        lateinit var binding: StoreBinding

        override fun bindView(itemView: View) {
            binding = StoreBinding.bind(itemView)
        }
    }

    @EpoxyAttribute
    var onActionClick: (() -> Unit)? = null

    @EpoxyAttribute
    var onChapterClick: ((Chapter, Int) -> Unit)? = null

    private fun onActionButtonClick(store: StoreViewModel, view: View) {
        Tracer.trace(arrayOf<Any>(store, view))
        store.onActionClick?.invoke()
    }

    override fun N1() = true

    override fun r1(holder: ViewHolder) {
        val controller = StoreController { chapter, i ->
            onChapterClick?.invoke(chapter, i)
        }
        holder.binding.run {
            setStore(viewData)

            setOnActionClick { view ->
                onActionButtonClick(this@StoreViewModel, view)
            }

            recyclerView.run {
                // The layout manager and the controller must use the same span count so the
                // models' span sizes match the grid. A fresh layout manager is set on every bind.
                layoutManager = GridLayoutManager(root.context, viewData.spanCount)
                controller.setSpanCount(viewData.spanCount)

                setController(controller)

                hasFixedSize()
            }
        }
        // Both arguments come from the same section, yet buildModels still checks each one for
        // null.
        controller.setData(viewData, viewData.chapters)
    }

    inner class StoreController(
        private val onImageClick: ((Chapter, Int) -> Unit)? = null
    ) : Typed2EpoxyController<StoreSection?, List<Chapter>?>() {
        private fun onChapterItemClick(
            storeController: StoreController,
            chapter: Chapter,
            i: Int,
            view: View
        ) {
            Tracer.trace(arrayOf<Any>(storeController, chapter, i, view))
            // Adds one so callers get a one-based position: the first chapter, at i = 0, is
            // reported as 1.
            storeController.onImageClick?.invoke(chapter, i + 1)
        }

        override fun buildModels(
            storeData: StoreSection?,
            viewData: List<Chapter>?
        ) {
            // A missing section, a missing chapter list or an empty list all build no models.
            if (storeData != null && viewData != null) {
                if (viewData.isNotEmpty()) {
                    for ((i, chapter) in viewData.withIndex()) {
                        StoreItem().run {
                            id("store: " + chapter.id)
                            item(chapter)
                            label(
                                ChapterLabel.from(chapter.labelType),
                            )
                            onClick { view ->
                                onChapterItemClick(this@StoreController, chapter, i, view)
                            }
                            addTo(this@StoreController)
                        }
                    }
                }
            }
        }
    }
}
