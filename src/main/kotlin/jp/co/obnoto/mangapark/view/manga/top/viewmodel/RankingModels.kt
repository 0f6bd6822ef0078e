package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.View
import android.view.ViewParent
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.RankingData.RankingItem
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.loadCellImage
import jp.co.obnoto.mangapark.setCellCaption

/** One audience's page of the ranking section. */
class PageRankingModel(viewData: RankingItem) : PageRankingViewModel(viewData) {
    override fun id(key: CharSequence?): PageRankingModel = apply { super.id(key) }
    fun onImageClick(listener: ((TitleGenre, Int) -> Unit)?) = apply { imageClickListener = listener }

    override fun getDefaultLayout() = R.layout.page_ranking
    override fun createNewHolder(parent: ViewParent) = PageRankingHolder()
}

/** One ranked title of a ranking page; [index] 0 is rank 1. */
class RankingRowModel(private val item: TitleIndex, private val index: Int) : EpoxyModel<View>() {
    private var onImageClick: ((TitleGenre, Int) -> Unit)? = null

    override fun id(key: CharSequence?): RankingRowModel = apply { super.id(key) }
    fun onImageClick(listener: ((TitleGenre, Int) -> Unit)?) = apply { onImageClick = listener }

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        view.loadCellImage(item.thumbnailUrl)
        view.setCellCaption(view.context.getString(R.string.ranking_row, index + 1, item.name))
        view.setOnClickListener { onImageClick?.invoke(item.genre, item.id) }
    }
}
