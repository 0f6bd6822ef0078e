/*
 * Builds the search-result pager's pages once, from the tabs given at construction.
 */
package jp.co.obnoto.mangapark.view.search.new_result

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab
import jp.co.obnoto.mangapark.view.search.new_result.page.NewSearchResultPageFragment

/** One page per search tab with a position, in position order, each searching the same query. */
class NewSearchResultPagerAdapter(
    fragmentManager: FragmentManager,
    tabs: Array<SearchTab>,
    private val mode: LegacySearchMode,
    private val keyword: String,
    private val titleId: Int
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Tabs with a negative position are left out. sortedBy is stable, so equal positions keep
     * array order: positions 2, -1, 0 give pages for 0 then 2.
     */
    private val pages = tabs.filter { it.position >= 0 }.sortedBy { it.position }

    override fun getCount() = pages.size

    /**
     * Called only when no fragment exists yet for that position; every page gets the same mode,
     * keyword and title id.
     */
    override fun getItem(position: Int): Fragment =
        NewSearchResultPageFragment.newInstance(pages[position], mode, keyword, titleId)

    override fun getPageTitle(position: Int): CharSequence = pages[position].label
}
