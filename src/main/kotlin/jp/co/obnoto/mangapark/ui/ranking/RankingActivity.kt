/*
 * Builds one tab page per ranking target, all sharing one pager, and selects the requested
 * category's page on first creation.
 */
package jp.co.obnoto.mangapark.ui.ranking

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.SearchCategory

/** The title rankings (drawer, manga top menu): one page per ranking category, in tabs. */
class RankingActivity : DaggerAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)
        val targets = SearchCategory.rankingTargets()
        val pager = findViewById<ViewPager>(R.id.ranking_pager)
        // Only the visible page is resumed. getItem runs only for positions whose fragment the
        // manager does not already hold.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = targets.size
            override fun getItem(position: Int): Fragment = RankingPageFragment.newInstance(targets[position])
            override fun getPageTitle(position: Int): CharSequence = targets[position].label
        }
        findViewById<TabLayout>(R.id.ranking_tabs).setupWithViewPager(pager)
        // Skipped when restoring, so the restored page stays selected. A missing extra means
        // GENERAL, and a category absent from the targets gives -1, which ViewPager treats as page
        // 0.
        if (savedInstanceState == null) pager.currentItem = targets.indexOf(intent.getSerializableExtra(EXTRA_CATEGORY) as SearchCategory? ?: SearchCategory.GENERAL)
    }

    companion object {
        private const val EXTRA_CATEGORY = "category"

        /** Opens on the page of [category]. */
        fun createIntent(context: Context, category: SearchCategory = SearchCategory.GENERAL) =
            Intent(context, RankingActivity::class.java).putExtra(EXTRA_CATEGORY, category)
    }
}
