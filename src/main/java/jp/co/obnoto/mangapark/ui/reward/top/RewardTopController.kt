/*
 * Builds the reward top list, where each RewardItem becomes a clickable row followed by a divider,
 * and null data builds nothing.
 */
package jp.co.obnoto.mangapark.ui.reward.top

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.DividerModel
import jp.co.obnoto.mangapark.RewardItemModel_
import jp.co.obnoto.mangapark.data.model.RewardItem

class RewardTopController(internal val viewModel: RewardTopViewModel) : TypedEpoxyController<List<RewardItem>>() {

    override fun buildModels(data: List<RewardItem>?) {
        val list = data ?: return

        // The index is part of both ids, so a reward listed twice still gets distinct ids, e.g.
        // "reward: 7 0" and "reward: 7 2".
        list.forEachIndexed { index, reward ->
            RewardItemModel_()
                .id("reward: ${reward.id} $index")
                .data(reward)
                .onClickListener(RewardTopClickListener(reward, index, this))
                .addTo(this)

            DividerModel()
                .id("divider: $index")
                .addTo(this)
        }
    }
}
