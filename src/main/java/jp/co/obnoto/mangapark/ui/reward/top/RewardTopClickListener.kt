/*
 * Click handler for one reward row that, on tap, passes its RewardItem to the controller's view
 * model through selectReward.
 */
package jp.co.obnoto.mangapark.ui.reward.top

import android.view.View
import jp.co.obnoto.mangapark.data.model.RewardItem

internal class RewardTopClickListener(
    private val rewardItem: RewardItem,
    index: Int,
    private val controller: RewardTopController
) : View.OnClickListener {

    override fun onClick(v: View) {
        controller.viewModel.selectReward(rewardItem)
    }
}
