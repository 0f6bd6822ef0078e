/*
 * Hosts the reward top screen. createIntent stores an optional reward id under "rewardId", and
 * onCreate reads it and attaches a RewardTopFragment, or the one already in the container, through
 * ActivityBindings.
 */
package jp.co.obnoto.mangapark.ui.reward.top

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.databinding.RewardTopBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

class RewardTopActivity : DaggerAppCompatActivity() {

    companion object Launcher {
        fun createIntent(context: Context, rewardId: Int?): Intent {
            return Intent(context, RewardTopActivity::class.java).apply {
                putExtra("rewardId", rewardId)
            }
        }
    }

    private lateinit var binding: RewardTopBinding

    private fun findOrCreateFragment(rewardId: Int): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: RewardTopFragment.newInstance(rewardId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_reward_top)

        // A missing or null id reads as the default 0, and the fragment is attached with that 0
        // all the same.
        val rewardId = intent.getIntExtra("rewardId", 0)
        ActivityBindings.bind(
            this,
            findOrCreateFragment(rewardId),
            binding.container.id
        )
    }
}
