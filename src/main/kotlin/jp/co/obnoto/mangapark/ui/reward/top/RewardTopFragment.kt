/*
 * Lists the rewards on offer and acts on the view model's results. The fragment's own layout holds
 * the list and an about button, which asks the view model to open the reward web page. The reward
 * top feeds the controller, and a reward error shows as a toast. Navigation events finish the
 * activity, open a web page or start the reward detail activity.
 */
package jp.co.obnoto.mangapark.ui.reward.top

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.ui.reward.detail.RewardDetailActivity
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity

/**
 * The rewards on offer (RewardTopViewModel through RewardTopController); a reward id given receives that reward.
 * The button under the list opens the page about rewards.
 */
class RewardTopFragment : CatalogListFragment() {
    private val viewModel by lazy { provideViewModel(RewardTopViewModel::class.java) }
    private val controller by lazy { RewardTopController(viewModel) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_reward_top, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        view.findViewById<View>(R.id.reward_about).setOnClickListener { viewModel.openRewardWebView() }
        viewModel.rewardTop.observe(viewLifecycleOwner) { controller.setData(it.rewards) }
        // A null value means there is no error, so nothing is shown; a non-null value shows its
        // message briefly.
        viewModel.reward.observe(viewLifecycleOwner) { error ->
            error?.let { Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show() }
        }
        viewModel.navigation.observe(viewLifecycleOwner) { event ->
            when (val navigation = event.getContentIfNotHandled()) {
                Navigation.Back -> activity?.finish()
                is Navigation.WebView -> startActivity(CustomWebViewActivity.createIntent(requireContext(), url = navigation.url))
                is Navigation.RewardDetail ->
                    startActivity(RewardDetailActivity.createIntent(requireContext(), navigation.rewardItem))
                null -> Unit
            }
        }
        // Runs only when there is no saved state, so a recreated fragment neither requests the
        // list again nor passes the reward id again.
        if (savedInstanceState == null) {
            viewModel.refresh()
            // An id of 0 means no reward was given; getInt also returns 0 when the key is missing.
            requireArguments().getInt(KEY_REWARD_ID).takeIf { it != 0 }?.let { viewModel.setRewardId(it) }
        }
    }

    companion object {
        private const val KEY_REWARD_ID = "rewardId"

        fun newInstance(rewardId: Int) = RewardTopFragment().apply { arguments = bundleOf(KEY_REWARD_ID to rewardId) }
    }
}
