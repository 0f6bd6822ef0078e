/*
 * Hosts the search top screen: it inflates a data-bound layout and fills its container with the
 * fragment already there, or with a new PlaceholderFragment.
 */
package jp.co.obnoto.mangapark.ui.search.top

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ActivitySearchTopBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

class SearchTopActivity : DaggerAppCompatActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, SearchTopActivity::class.java)
        }
    }

    private lateinit var binding: ActivitySearchTopBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding has to be assigned before currentFragment is read, because the getter looks up
        // the container id through it.
        binding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_search_top
        )
        ActivityBindings.replaceFragment(this, currentFragment, binding.container.id)
    }

    /**
     * After the activity is recreated, the fragment manager may already hold a fragment in the
     * container; that fragment is reused rather than replaced with a new one.
     */
    private val currentFragment: Fragment
        get() =
            supportFragmentManager.findFragmentById(binding.container.id)
                ?: PlaceholderFragment
                    .create()
}
