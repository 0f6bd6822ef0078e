/*
 * Hosts the first-launch tutorial in one container view. onCreate inflates the data-bound layout,
 * then places the fragment already in the container, or a new intro fragment if there is none,
 * through the shared replaceFragment helper.
 */
package jp.co.obnoto.mangapark.view.firstLaunchTutorial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.FirstLaunchTutorialBinding
import jp.co.obnoto.mangapark.util.ActivityBindings.ActivityBinder

class FirstLaunchTutorialActivity : DaggerAppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, FirstLaunchTutorialActivity::class.java)
        }
    }

    private lateinit var binding: FirstLaunchTutorialBinding

    /**
     * Reads binding.container.id, so binding must be set first. Reusing the fragment the manager
     * already holds keeps the current tutorial page when the activity is re-created.
     */
    private fun findCurrentFragment(): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: FirstLaunchTutorialIntroFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_first_launch_tutorial)
        ActivityBinder.replaceFragment(this, findCurrentFragment(), binding.container.id)
    }
}
