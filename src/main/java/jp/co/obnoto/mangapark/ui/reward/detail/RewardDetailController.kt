package jp.co.obnoto.mangapark.ui.reward.detail

import com.airbnb.epoxy.TypedEpoxyController

/**
 * Typed on Any, so buildModels receives whatever setData passes, including null.
 */
class RewardDetailController(private val viewModel: RewardDetailViewModel) : TypedEpoxyController<Any>() {

    override fun buildModels(data: Any?) {
        TODO("Not yet implemented")
    }
}
