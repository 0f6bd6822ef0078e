/*
 * Hosts one history fragment in the layout container, picked by a tab id read from the launching
 * intent. Callers build that intent with createIntent, which stores the tab id under the extra key
 * the activity reads back.
 */
package jp.co.obnoto.mangapark.ui.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.databinding.ActivityHistoryBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

class HistoryActivity : DaggerAppCompatActivity() {
    private lateinit var binding: ActivityHistoryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_history)

        intent?.let {
            // A missing extra falls back to tab id 0.
            val currentTabId = it.getIntExtra(EXTRA_KEY_CURRENT_TAB_ID, 0)
            val fragment = findOrCreateFragment(currentTabId)
            ActivityBindings.showFragment(this, fragment, binding.container.id)
        }
    }

    /**
     * After recreation the fragment manager may already hold a fragment in the container; reusing
     * it avoids adding a second one, and only when none exists does the factory build one from the
     * tab id.
     */
    private fun findOrCreateFragment(currentTabId: Int) =
        supportFragmentManager.findFragmentById(binding.container.id)
            ?: HistoryActivityFragmentFactory.from(currentTabId)

    companion object {
        private const val EXTRA_KEY_CURRENT_TAB_ID = "currentTabId"

        fun createIntent(context: Context, currentTabId: Int): Intent =
            Intent(context, HistoryActivity::class.java).putExtra(EXTRA_KEY_CURRENT_TAB_ID, currentTabId)
    }
}
