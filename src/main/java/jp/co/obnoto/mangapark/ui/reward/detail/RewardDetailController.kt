package jp.co.obnoto.mangapark.ui.reward.detail

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.RewardItemModel_
import jp.co.obnoto.mangapark.data.model.RewardItem

/**
 * Typed on Any, so buildModels receives whatever setData passes, including null; a reward shows as
 * one row whose tap opens its page.
 */
class RewardDetailController(private val viewModel: RewardDetailViewModel) : TypedEpoxyController<Any>() {

    override fun buildModels(data: Any?) {
        val rewardItem = data as? RewardItem ?: return
        RewardItemModel_()
            .id("rewardDetail ${rewardItem.id}")
            .data(rewardItem)
            .onClickListener { viewModel.openRewardDetail() }
            .addTo(this)
    }
}
