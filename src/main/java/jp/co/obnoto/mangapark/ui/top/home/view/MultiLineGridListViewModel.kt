/*
 * Defines an inner Epoxy controller that turns a list of titles into clickable multi-line grid
 * cells. All cells share one placeholder drawable, and each click is forwarded to the onImageClick
 * callback given to the controller.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.graphics.drawable.Drawable
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import instrumentation.Tracer
import itemmodel.MultiLineGridListEpoxyModel
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.TitleIndex

abstract class MultiLineGridListViewModel : EpoxyModelWithHolder<EpoxyHolder>() {

    inner class MultiLineGridListController(
        private val onImageClick: (TitleGenre, Int, Int) -> Unit,
        private val placeholder: Drawable
    ) : TypedEpoxyController<List<TitleIndex>>() {

        override fun buildModels(data: List<TitleIndex>?) {
            // A null list builds no cells, and an empty list builds none either.
            if (data == null) return
            data.forEachIndexed { index, title ->
                MultiLineGridListEpoxyModel()
                    .id("multiLineGridList: ${title.id}")
                    .title(title)
                    .placeholder(placeholder)
                    .onClickListener { view ->
                        Tracer.record(arrayOf(this@MultiLineGridListController, title, index, view))
                        // Each click reports the title's own genre, its id and a 1-based rank, so
                        // the title at index 0 reports rank 1.
                        onImageClick.invoke(title.genre, title.id, index + 1)
                    }
                    .addTo(this)
            }
        }
    }
}
