/*
 * Epoxy model for one ranking page. It shows the page's name and a vertical list with one
 * RankingRowModel per title, built by RowRankingController from the RankingItem. Each bind creates
 * a new controller, installs a vertical LinearLayoutManager and attaches a start-gravity snap
 * helper if none is set. It then passes the whole RankingItem to the controller.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import jp.co.obnoto.mangapark.databinding.PageRankingBinding
import jp.co.obnoto.mangapark.data.model.RankingData.RankingItem
import jp.co.obnoto.mangapark.data.model.TitleGenre

abstract class PageRankingViewModel(
        val viewData: RankingItem
) : EpoxyModelWithHolder<PageRankingViewModel.PageRankingHolder>() {

    override fun shouldSaveViewState(): Boolean {
        return true
    }

    /**
     * Handed to each row when its models are built, not read at click time. A listener set later
     * reaches the rows only after a rebuild.
     */
    var imageClickListener: ((TitleGenre, Int) -> Unit)? = null

    override fun bind(holder: PageRankingHolder) {
        val controller = RowRankingController()
        holder.binding.run {
            setRankingItem(viewData.name)
            recyclerView.run {
                // Set on every bind, so the list is vertical even when the view is recycled.
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                setController(controller)
                hasFixedSize()
                // Attaching is skipped when the recycled view already has a fling listener,
                // because a SnapHelper refuses to attach over one.
                if (onFlingListener == null) {
                    GravitySnapHelper(Gravity.START).attachToRecyclerView(this)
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

    /**
     * Builds one row per title of the page's ranking.
     */
    inner class RowRankingController : TypedEpoxyController<RankingItem>() {
        override fun buildModels(data: RankingItem?) {
            data?.run {
                // index is the title's position within this page's ranking, starting at 0 for the
                // first title.
                titles.forEachIndexed { index, item ->
                    RankingRowModel(item, index)
                            .id("rowRankingView: ${item.id}")
                            .onImageClick(imageClickListener)
                            .addTo(this@RowRankingController)
                }
            }
        }
    }
}
