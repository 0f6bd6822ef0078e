/*
 * Shows the first three lab ranking titles as rows in a nested list, and each bind creates a new
 * controller that numbers rows from 1. Rank clicks in a row are forwarded to onRankClickListener
 * with the position shifted by three.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import databinding.LabRankingBinding
import jp.co.obnoto.mangapark.model.TitleIndex

abstract class LabRankingViewModel(
    var labRankingTitles: List<TitleIndex>
) : EpoxyModelWithHolder<LabRankingViewModel.LabRankingHolder>() {

    var onRankClickListener: ((rank: Int, position: Int) -> Unit)? = null

    override fun shouldSaveViewState() = true

    override fun bind(holder: LabRankingHolder) {
        val controller = RowLabRankingController()
        with(holder.binding.recyclerView) {
            setController(controller)
            setHasFixedSize(true)
        }

        // Only three rows are shown, and a shorter list gives fewer rows.
        controller.setData(labRankingTitles.take(3))
    }

    inner class LabRankingHolder : EpoxyHolder() {

        lateinit var binding: LabRankingBinding

        override fun bindView(itemView: View) {
            binding = LabRankingBinding.bind(itemView)
        }
    }

    inner class RowLabRankingController : TypedEpoxyController<List<TitleIndex>>() {

        override fun buildModels(data: List<TitleIndex>?) {
            if (data == null) return
            data.forEachIndexed { index, title ->
                RowLabRankingModel_(title, index + 1)
                    .id("rowLabRankingView: ${title.id}")
                    .onRankClickListener { rank, position ->
                        this@LabRankingViewModel.onRankClickListener?.invoke(rank, position + 3)
                    }
                    .addTo(this)
            }
        }
    }

    companion object
}
