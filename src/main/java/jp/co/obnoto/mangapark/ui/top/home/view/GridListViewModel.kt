/*
 * Binds a selectable grid section. The row itself shows radio data and reports its radio item id
 * when tapped, while a nested list shows at most the first three titles of the section. Each bind
 * builds a placeholder sized from the section and a new inner controller that turns titles into
 * clickable child models, and then sets the data. Title clicks go through the controller to
 * onImageClickListener, which is looked up at click time.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.graphics.drawable.Drawable
import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import databinding.GridListBinding
import dimens.GridImageSize
import graphics.DrawableFactory
import instrumentation.Tracer
import itemmodel.GridListEpoxyModel
import jp.co.obnoto.mangapark.model.GridSection
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.TitleIndex
import util.DimensionUtil

abstract class GridListViewModel(
    var gridList: GridSection
) : EpoxyModelWithHolder<GridListViewModel.GridListHolder>() {

    var onSelectListener: ((Int) -> Unit)? = null
    var onImageClickListener: ((TitleGenre, Int, Int) -> Unit)? = null

    /**
     * Read once when the model is constructed, so reassigning gridList later does not change
     * items, while bind still reads gridList for the placeholder size.
     */
    private val items = gridList.radioData
    /**
     * Caps the nested list: with five titles, only the first three are shown.
     */
    private val columnCount = 3

    override fun shouldSaveViewState() = true

    override fun bind(holder: GridListHolder) {
        holder.binding.apply {
            radioData = items
            setOnClickListener { view ->
                Tracer.record(arrayOf(this@GridListViewModel, view))
                onSelectListener?.invoke(items.radioItem.id)
            }
        }

        bindGridList(holder.binding)
    }

    private fun bindGridList(binding: GridListBinding) {
        val context = binding.root.context
        // GridImageSize gives a size for this section that toPx converts, and the same value is
        // used for width and height, so the placeholder is square.
        val placeholderSize = DimensionUtil.toPx(GridImageSize.size(gridList))
        val placeholder = DrawableFactory.createPlaceholder(
            context = context,
            width = placeholderSize,
            height = placeholderSize
        )
        val onImageClick: (TitleGenre, Int, Int) -> Unit = { genre, id, rank ->
            onImageClickListener?.invoke(genre, id, rank)
        }
        val controller = GridListController(
            onImageClick = onImageClick,
            placeholder = placeholder
        )
        binding.recyclerView.apply {
            setController(controller)
            setHasFixedSize(true)
        }

        // take returns fewer items when the list is shorter: two titles give two cells, and an
        // empty list builds no cells.
        controller.setData(items.titles.take(columnCount))
    }

    inner class GridListHolder : EpoxyHolder() {

        lateinit var binding: GridListBinding

        override fun bindView(itemView: View) {
            binding = GridListBinding.bind(itemView)
        }
    }

    inner class GridListController(
        private val onImageClick: (TitleGenre, Int, Int) -> Unit,
        private val placeholder: Drawable
    ) : TypedEpoxyController<List<TitleIndex>>() {

        override fun buildModels(data: List<TitleIndex>?) {
            if (data == null) return
            data.forEachIndexed { index, title ->
                GridListEpoxyModel()
                    .id("gridList: ${title.id}")
                    .title(title)
                    .placeholder(placeholder)
                    .onClickListener { view ->
                        Tracer.record(arrayOf(this@GridListController, title, index, view))
                        // The rank is index + 1, so the first cell reports 1; the genre comes from
                        // the title itself rather than being fixed.
                        onImageClick.invoke(title.genre, title.id, index + 1)
                    }
                    .addTo(this)
            }
        }
    }

}
