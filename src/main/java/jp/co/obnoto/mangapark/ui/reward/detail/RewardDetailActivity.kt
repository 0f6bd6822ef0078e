/*
 * Hosts the reward detail screen. createIntent puts a RewardItem in the intent under "rewardItem",
 * and onCreate reads it back and attaches a detail fragment to the layout's container through
 * ActivityBindings.
 */
package jp.co.obnoto.mangapark.ui.reward.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.RewardItem
import jp.co.obnoto.mangapark.databinding.RewardDetailBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

class RewardDetailActivity : DaggerAppCompatActivity() {

    companion object Launcher {
        fun createIntent(context: Context, rewardItem: RewardItem): Intent {
            return Intent(context, RewardDetailActivity::class.java).apply {
                putExtra("rewardItem", rewardItem)
            }
        }
    }

    private lateinit var binding: RewardDetailBinding

    /**
     * Reuses a fragment the fragment manager already holds in the container, as after recreation,
     * so no second copy is added; only otherwise builds a new one from the item.
     */
    private fun findOrCreateFragment(rewardItem: RewardItem): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: RewardDetailFragment.newInstance(rewardItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_reward_detail)

        val rewardItem = intent.getSerializableExtra("rewardItem") as? RewardItem
        // If the extra is absent or not a RewardItem, the as? cast yields null and no fragment is
        // attached, leaving the container empty.
        if (rewardItem != null) {
            ActivityBindings.bind(
                this,
                findOrCreateFragment(rewardItem),
                binding.container.id
            )
        }
    }
}
