/*
 * Binds one ranking group as a vertical list of up to itemCount rows with edge snapping. Each bind
 * sets the genre on the binding, installs a new linear layout manager and controller, and then
 * sets the group as data. The controller builds one row per title and passes each row its 0-based
 * index and itemCount. Row clicks reach onItemClickListener with the genre, the id, a value
 * computed from the group's rankings and a 1-based rank.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import databinding.PageRankingBinding
import jp.co.obnoto.mangapark.model.RankingGroupData
import jp.co.obnoto.mangapark.model.TitleGenre
import ranking.RankCalculator
import snap.EdgeSnapHelper

abstract class PageRankingViewModel(
    var viewData: RankingGroupData.RankingItems,
    var itemCount: Int
) : EpoxyModelWithHolder<PageRankingViewModel.PageRankingHolder>() {

    var onItemClickListener: ((TitleGenre, Int, Int, Int) -> Unit)? = null

    override fun shouldSaveViewState() = true

    override fun bind(holder: PageRankingHolder) {
        val controller = RowRankingController()
        with(holder.binding) {
            genre = viewData.genre

            with(recyclerView) {
                layoutManager = LinearLayoutManager(context)
                setController(controller)
                hasFixedSize()
                // Attaches the snap helper only when no fling listener exists yet, so rebinding a
                // recycled list does not add a second one.
                if (onFlingListener == null) {
                    EdgeSnapHelper(Gravity.START).attachToRecyclerView(this)
                }
            }
        }

        controller.setData(viewData)
    }

    inner class PageRankingHolder : EpoxyHolder() {

        lateinit var binding: PageRankingBinding

        override fun bindView(itemView: View) {
            binding = PageRankingBinding.bind(itemView)
        }
    }

    inner class RowRankingController :
        TypedEpoxyController<RankingGroupData.RankingItems>() {

        override fun buildModels(data: RankingGroupData.RankingItems?) {
            if (data == null) return
            // itemCount caps the rows: with ten titles and an itemCount of 5, only five rows are
            // built, while a larger itemCount shows every title.
            data.titles.take(itemCount).forEachIndexed { index, title ->
                RowRankingModel_(title, index, itemCount)
                    .id("rowRankingView: ${title.id}")
                    .onClick { genre, id ->
                        onItemClickListener?.invoke(
                            genre,
                            id,
                            RankCalculator.calculate(data.rankings),
                            index + 1
                        )
                    }
                    .addTo(this)
            }
        }
    }
}
