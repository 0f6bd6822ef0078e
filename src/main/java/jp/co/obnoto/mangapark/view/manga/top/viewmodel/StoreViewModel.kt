/*
 * Shows a StoreData section as an Epoxy row made of a bound header plus a grid of chapter items.
 * bind binds the header variables and builds one placeholder drawable. It then sets up a grid
 * layout and a nested controller that share one span count, and passes the store data and its
 * chapters to that controller. A header tap goes to onActionClick and a chapter tap goes to
 * onChapterClick. Both callbacks are read at tap time.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.Typed2EpoxyController
import jp.co.obnoto.mangapark.StoreModel
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.StoreData
import jp.co.obnoto.mangapark.data.model.imageHeight
import jp.co.obnoto.mangapark.data.model.imageWidth
import jp.co.obnoto.mangapark.databinding.StoreBinding
import jp.co.obnoto.mangapark.extension.mapper.toDimenPx
import jp.co.obnoto.mangapark.util.DeviceUtils

abstract class StoreViewModel(
    val viewData: StoreData
) : EpoxyModelWithHolder<StoreViewModel.StoreHolder>() {

    /**
     * Lets Epoxy keep this row's view state across recycling.
     */
    override fun shouldSaveViewState(): Boolean = true

    var onActionClick: (() -> Unit)? = null
    var onChapterClick: ((Chapter) -> Unit)? = null

    override fun bind(holder: StoreHolder) {
        val context = holder.binding.root.context
        // The data's image width and height are turned into pixels once per bind. The resulting
        // drawable is shared by every chapter item in the grid.
        val placeholderDrawable = DeviceUtils.createPlaceholder(
            context,
            viewData.imageWidth().toDimenPx(),
            viewData.imageHeight().toDimenPx()
        )
        val storeController = StoreController({ chapter -> onChapterClick?.invoke(chapter) }, placeholderDrawable)
        holder.binding.setViewData(viewData)
        holder.binding.setOnClickListener(View.OnClickListener{
            onActionClick?.invoke()
        })
        holder.binding.recyclerView.apply{
            // The layout manager and the controller both take spanCount(), so the span sizes Epoxy
            // gives match the grid's column count.
            layoutManager = GridLayoutManager(holder.binding.root.context, viewData.spanCount())
            storeController.setSpanCount(viewData.spanCount())
            setController(storeController)
            hasFixedSize()
        }
        storeController.setData(viewData, viewData.chapters())

    }

    inner class StoreController(
        private val onImageClick: ((Chapter) -> Unit)? = null,
        private val placeholder: Drawable?
    ): Typed2EpoxyController<StoreData, List<Chapter>>() {
        override fun buildModels(data1: StoreData?, data2: List<Chapter>?) {
            // Items are built only when both the store data and the chapter list are non-null.
            // Otherwise the grid gets no models.
            data1?.let{ storeData ->
                data2?.let{
                    it.forEach { chapter ->
                        StoreModel()
                            .id("store: ${chapter.id}")
                            .storeData(storeData)
                            .chapter(chapter)
                            .placeholder(placeholder)
                            .onClickListener(View.OnClickListener { onImageClick?.invoke(chapter) })
                            .addTo(this)
                    }
                }
            }
        }
    }

    inner class StoreHolder: EpoxyHolder() {
        /**
         * Set in bindView. Reading it before bindView has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var binding: StoreBinding
        override fun bindView(itemView: View) {
            binding = StoreBinding.bind(itemView)
        }
    }

}
