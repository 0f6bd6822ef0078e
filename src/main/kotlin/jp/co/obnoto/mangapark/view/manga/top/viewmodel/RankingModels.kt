/*
 * Defines models for the ranking section. Each model overrides id to return its own type, so
 * chained setters keep the subclass. PageRankingModel fills in a base view model, and
 * RankingRowModel gives TitleCellModel its image, caption and click.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.View
import android.view.ViewParent
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.TitleCellModel
import jp.co.obnoto.mangapark.data.model.RankingData.RankingItem
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** One audience's page of the ranking section. */
class PageRankingModel(viewData: RankingItem) : PageRankingViewModel(viewData) {
    override fun id(key: CharSequence?): PageRankingModel = apply { super.id(key) }
    fun onImageClick(listener: ((TitleGenre, Int) -> Unit)?) = apply { imageClickListener = listener }

    override fun getDefaultLayout() = R.layout.page_ranking
    override fun createNewHolder(parent: ViewParent) = PageRankingHolder()
}

/** One ranked title of a ranking page; [index] 0 is rank 1. */
class RankingRowModel(private val item: TitleIndex, private val index: Int) : TitleCellModel() {
    override fun id(key: CharSequence?): RankingRowModel = apply { super.id(key) }
    fun onImageClick(listener: ((TitleGenre, Int) -> Unit)?) = apply {
        // A null listener still installs a click handler; that handler then does nothing.
        clickListener = View.OnClickListener { listener?.invoke(item.genre, item.id) }
    }

    override fun imageUrl() = item.thumbnailUrl
    /**
     * The string gets index + 1 and the name, so index 4 shows as 5.
     */
    override fun caption(view: View) = view.context.getString(R.string.ranking_row, index + 1, item.name)
}
