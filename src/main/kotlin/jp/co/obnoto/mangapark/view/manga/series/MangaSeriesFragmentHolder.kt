/*
 * Hosts the weekday tabs of the series page in a pager that lists every ModelConverter value
 * except END. Each tab is a MangaSeriesPageFragment. The day to show goes through the presenter,
 * which turns a day name into a tab index and calls back showDay. A day the shell selects before
 * the view exists is held in pendingDay and applied once the pager is built.
 */
package jp.co.obnoto.mangapark.view.manga.series

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.material.tabs.TabLayout
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ModelConverter

/**
 * The shell's series page: one tab per weekday and one for every day (LegacyMangaSeriesPresenter),
 * each a MangaSeriesPageFragment. It opens on today's tab, or on the day the shell selected.
 */
class MangaSeriesFragmentHolder : Fragment(), LegacyMangaSeriesContract.View, MangaSeriesView {

    /**
     * Created with the fragment, so it outlives each view; only pager is tied to the view's
     * lifetime.
     */
    private val presenter: MangaSeriesPresenter = LegacyMangaSeriesPresenter(this)
    private var pager: CanNotSwipeViewPager? = null
    /**
     * A day selected while there is no pager. It is applied and then cleared in onViewCreated.
     */
    private var pendingDay: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_manga_series, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titles = resources.getStringArray(R.array.series_tab_titles)
        pager = view.findViewById<CanNotSwipeViewPager>(R.id.series_pager).apply {
            // With this behaviour only the visible page fragment reaches RESUMED; the neighbouring
            // pages stop at STARTED.
            adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = TABS.size
                override fun getItem(position: Int): Fragment = MangaSeriesPageFragment.newInstance(TABS[position])
                // Titles come from the string array by index, so the array needs at least
                // TABS.size entries in the same order as TABS.
                override fun getPageTitle(position: Int) = titles[position]
            }
        }
        view.findViewById<TabLayout>(R.id.series_tabs).setupWithViewPager(pager)
        // A pending selection from the shell wins over the presenter's default series type.
        presenter.showDay(pendingDay ?: presenter.getSeriesType().name)
        pendingDay = null
    }

    override fun onDestroyView() {
        // Dropped so the holder keeps no destroyed view; selectDay and showDay check for null.
        pager = null
        super.onDestroyView()
    }

    override fun onSelected() {}

    override fun selectDay(series: ModelConverter) {
        // Without a pager the day is stored for onViewCreated instead of being lost.
        if (pager == null) pendingDay = series.name else presenter.showDay(series.name)
    }

    override fun showDay(day: String) {
        // Does nothing while there is no view.
        pager?.currentItem = presenter.getDayIndex(day)
    }

    companion object {
        /** The tabs in order; a tab's index is its day's UpdateDay.id. */
        private val TABS = ModelConverter.values().filter { it != ModelConverter.END }

        fun newInstance() = MangaSeriesFragmentHolder()
    }
}
