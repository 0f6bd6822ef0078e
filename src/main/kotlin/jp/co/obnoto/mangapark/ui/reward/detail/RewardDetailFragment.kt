/*
 * Shows one reward's detail in a list and carries out the view model's navigation. The reward
 * passed in the arguments goes to the view model, and the view model's reward item feeds the
 * controller. Navigation events either finish the activity or open the given address in the app's
 * web view activity.
 */
package jp.co.obnoto.mangapark.ui.reward.detail

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.data.model.RewardItem
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity

/** A reward (RewardDetailViewModel through RewardDetailController); a tap opens the page that tells how it is earned. */
class RewardDetailFragment : CatalogListFragment() {
    private val viewModel by lazy { provideViewModel(RewardDetailViewModel::class.java) }
    private val controller by lazy { RewardDetailController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        viewModel.rewardItem.observe(viewLifecycleOwner) { controller.setData(it) }
        // An event that was already handled yields null and falls to the no-op branch, so a
        // re-attached observer does not repeat the navigation.
        viewModel.navigation.observe(viewLifecycleOwner) { event ->
            when (val navigation = event.getContentIfNotHandled()) {
                Navigation.Back -> activity?.finish()
                is Navigation.RewardDetail -> startActivity(CustomWebViewActivity.createIntent(requireContext(), url = navigation.url))
                null -> Unit
            }
        }
        // If the reward argument is missing or of another type, the safe cast yields null and no
        // reward is selected.
        @Suppress("DEPRECATION")
        (requireArguments().getSerializable(KEY_REWARD_ITEM) as? RewardItem)?.let { viewModel.selectReward(it) }
    }

    companion object {
        private const val KEY_REWARD_ITEM = "rewardItem"

        fun newInstance(rewardItem: RewardItem) = RewardDetailFragment().apply { arguments = bundleOf(KEY_REWARD_ITEM to rewardItem) }
    }
}
