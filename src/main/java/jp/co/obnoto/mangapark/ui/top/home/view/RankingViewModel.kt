/*
 * Shows a ranking group as a horizontal, snapping list of ranking pages, and reports which ranking
 * the user asked to see more of. r1 builds a RankingController fed with viewData.items, and each
 * page becomes a PageRankingView that forwards title taps to onPageClick. A CallbackSnapHelper
 * keeps a local rankingGroup pointed at the page that last snapped into place. The more button's
 * click then resolves that page's Entry through RankCalculator and hands the resulting RankingType
 * to onRankingClick.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.view.View
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import com.mangapark.boot.Boot.BootResponseV2.Home.RankingGroup.Entry
import databinding.RankingBinding
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.core.ui.view.CallbackSnapHelper
import jp.co.obnoto.mangapark.model.RankingGroupData
import jp.co.obnoto.mangapark.model.RankingGroupData.RankingItems
import jp.co.obnoto.mangapark.model.RankingType
import mapper.RankCalculator
import tracing.Tracer
import util.safeLet

@EpoxyModelClass(layout = R.layout.ranking)
abstract class RankingViewModel(
    val viewData: RankingGroupData,
    val position: Int,
) : EpoxyModelWithHolder<RankingViewModel.ViewHolder>() {
    @EpoxyAttribute
    var onRankingClick: ((RankingType) -> Unit)? = null

    @EpoxyAttribute
    var onPageClick: ((Int, String, Int, Int) -> Unit)? = null

    /**
     * Traces the model, the entry and the view, then forwards; if onRankingClick is unset, only
     * the trace happens.
     */
    private fun onRankingItemClick(
        rankingGroupData: RankingViewModel,
        rankingTarget: Entry,
        view: View
    ) {
        Tracer.trace(arrayOf<Any>(rankingGroupData, rankingTarget, view))
        rankingGroupData.onRankingClick?.invoke(RankCalculator.from(rankingTarget))
    }

    override fun N1() = true

    override fun r1(holder: ViewHolder) {
        val controller = RankingController()
        holder.binding.run {
            // Starts on the first item, so viewData.items must not be empty. The snap callback
            // below reassigns this captured var, and the more-click lambda reads it when the tap
            // happens, not at bind time.
            var rankingGroup: Entry = viewData.items[0].rankingTarget

            // 各種イベント
            setOnMoreClick { view ->
                onRankingItemClick(this@RankingViewModel, rankingGroup, view)
            }

            recyclerView.run {
                setController(controller)

                hasFixedSize()
                setItemSpacingDp(6)

                // attachToRecyclerView throws if an OnFlingListener is already set, so a reused
                // view detaches its previous snap helper before a new one is attached.
                holder.snapHelper?.attachToRecyclerView(null)
                holder.snapHelper = null
                if (onFlingListener == null) {
                    // スナップした位置のランキング対象に切り替える
                    holder.snapHelper = CallbackSnapHelper { item ->
                        val position = layoutManager?.getPosition(item)
                        safeLet(viewData, position) { _viewData, i ->
                            rankingGroup = _viewData.items[i].rankingTarget
                        }
                    }.also { it.attachToRecyclerView(this) }
                }
            }
        }
        // The data is set after the controller is attached to the RecyclerView, and setData
        // triggers buildModels with the items list.
        controller.setData(viewData.items)
    }

    inner class RankingController :
        TypedEpoxyController<List<RankingItems>>() {
        override fun buildModels(viewData: List<RankingItems>?) {
            if (viewData != null) {
                for (item in viewData) {
                    // Every page gets the outer model's position, not its own index in the list,
                    // along with its RankingItems.
                    PageRankingView(item, position).run {
                        id("pageRankingView: " + item.id)
                        onTitleClick(onPageClick)
                        addTo(this@RankingController)
                    }
                }
            }
        }
    }

    class ViewHolder : EpoxyHolder() {
        lateinit var binding: RankingBinding
        var snapHelper: CallbackSnapHelper? = null

        override fun bindView(itemView: View) {
            binding = RankingBinding.bind(itemView)
        }
    }
}
