/*
 * Shows the bookshelf screen: a toolbar with an up arrow that closes the activity, and a tabbed
 * pager with one FavoriteHistoryPageFragment per entry in the page-title string array. onCreate
 * injects dependencies, sets up the toolbar, then the pager, and then jumps to the tab index read
 * from the launching intent. Launcher builds that intent.
 */
package jp.co.obnoto.mangapark.view.manga.favorite_history

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import dagger.android.AndroidInjection
import java.io.Serializable
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.databinding.FavoriteHistoryLegacyBinding
import jp.co.obnoto.mangapark.util.ActivityBindings
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.manga.favorite_history.page.FavoriteHistoryPageFragment

class LegacyFavoriteHistoryActivity : BaseActivity() {
    /**
     * The array length decides the page count, so it must stay in line with the position-to-mode
     * mapping in getItem.
     */
    private val pageTitles by lazy { resources.getStringArray(R.array.favorite_history_page_titles) }

    private val binding: FavoriteHistoryLegacyBinding by ActivityBindings.activityBinder(this, R.layout.activity_favorite_history_legacy)

    private fun setUpViewPager() {
        val pageAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return pageTitles.size
            }

            override fun getItem(position: Int): Fragment {
                return when (position) {
                    // Positions 0, 1 and 2 map to favorites, history and purchases. Any position
                    // of 3 or more gets NONE, for which the presenter loads nothing.
                    0 -> FavoriteHistoryPageFragment.newInstance(FavoriteHistoryMode.FAVORITE)
                    1 -> FavoriteHistoryPageFragment.newInstance(FavoriteHistoryMode.HISTORY)
                    2 -> FavoriteHistoryPageFragment.newInstance(FavoriteHistoryMode.PURCHASED)
                    else -> FavoriteHistoryPageFragment.newInstance(FavoriteHistoryMode.NONE)
                }
            }

            override fun getPageTitle(position: Int): CharSequence {
                return pageTitles[position]
            }
        }

        binding.viewpager.apply {
            adapter = pageAdapter
            // Set to the page count so every page stays alive and keeps its loaded list while the
            // user swipes between tabs.
            offscreenPageLimit = pageTitles.size
            setCurrentItem(0, true)
        }

        binding.tabLayout.apply {
            setupWithViewPager(binding.viewpager)
            setTabTypeface(0, Typeface.DEFAULT_BOLD)
        }
    }

    private fun setUpToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            title = getString(R.string.bookshelf)
            setDisplayHomeAsUpEnabled(true)
        }

        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so injected members are ready when fragments are
        // restored from saved state.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        setUpToolbar()
        setUpViewPager()

        // A missing extra gives 0, the favorites page. ViewPager clamps an out-of-range index to
        // the nearest valid page, so 7 with three pages shows the last page.
        val tab = intent.getIntExtra(KEY_TAB, 0)
        binding.viewpager.setCurrentItem(tab)
    }

    enum class FavoriteHistoryMode : Serializable {
        FAVORITE,
        HISTORY,
        PURCHASED,
        NONE
    }

    companion object Launcher {
        private const val KEY_TAB = "tab"

        /**
         * The tab value is stored as given and is only range-checked when the pager applies it.
         */
        fun createIntent(context: Context, tab: Int = 0): Intent {
            return Intent(context, LegacyFavoriteHistoryActivity::class.java).apply {
                putExtra(KEY_TAB, tab)
            }
        }
    }
}
