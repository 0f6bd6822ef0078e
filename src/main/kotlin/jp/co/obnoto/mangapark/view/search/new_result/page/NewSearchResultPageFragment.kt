/*
 * One pager page of a keyword or same-author search. Once its view exists, the fragment reads its
 * tab, mode, keyword and title id from its arguments and passes them to the presenter. Results
 * come back through showResults, which rebuilds the list, toggles the empty view and reports the
 * count to the Activity when the Activity listens for tab titles. Title taps go from the list
 * models to the presenter, which calls one of the open methods.
 */
package jp.co.obnoto.mangapark.view.search.new_result.page

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.airbnb.epoxy.EpoxyRecyclerView
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.search.ListPageFragment

/**
 * One tab of a keyword or same-author search result: NewSearchResultPagePresenter searches the
 * tab's kind of title, the page lists what it found (or says nothing was found) and tells the
 * Activity the count for the tab's title; a title opens its detail.
 */
class NewSearchResultPageFragment : ListPageFragment(), NewSearchResultPageView {

    @Inject
    lateinit var repository: LegacyMangaRepository

    /**
     * Created on first read in ListPageFragment.onCreate, after injection has filled repository.
     */
    override val presenter by lazy { NewSearchResultPagePresenter(this, repository) }
    /**
     * Read from the arguments on every access; throws if the fragment was made without
     * newInstance.
     */
    private val tab get() = requireArguments().getSerializable("tab") as SearchTab

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireArguments().run {
            // Runs on every view creation, so a recreated view searches again. newInstance always
            // sets "keyword", so the !! holds.
            presenter.search(tab, getSerializable("mode") as LegacySearchMode, getString("keyword")!!, getInt("titleId"))
        }
    }

    override fun setLoadingIndicator(active: Boolean) = setProgressShown(active)

    override fun showResults(titles: List<TitleIndex>) {
        // Results that arrive after the view is gone are dropped.
        val view = view ?: return
        val placeholder = ContextCompat.getDrawable(view.context, R.drawable.placeholder_thumbnail)!!
        view.findViewById<EpoxyRecyclerView>(R.id.search_result_list)
            .setControllerAndBuildModels(NewSearchResultPageController(titles, presenter, tab, placeholder))
        setEmptyShown(titles.isEmpty())
        (activity as? SearchResultTabs.TabTitleListener)?.setTabTitle(titles.size, tab)
    }

    private fun open(titleId: Int, genre: TitleGenre) =
        startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), titleId, genre))

    override fun openManga(titleId: Int) = open(titleId, TitleGenre.MANGA)

    override fun openComic(titleId: Int) = open(titleId, TitleGenre.COMIC)

    override fun openMagazine(titleId: Int) = open(titleId, TitleGenre.MAGAZINE)

    override fun openLab(titleId: Int) = open(titleId, TitleGenre.LAB)

    override fun openNovel(titleId: Int) = open(titleId, TitleGenre.NOVEL)

    companion object {
        // These keys must match the reads in onViewCreated and in tab.
        fun newInstance(tab: SearchTab, mode: LegacySearchMode, keyword: String, titleId: Int) =
            NewSearchResultPageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("tab", tab)
                    putSerializable("mode", mode)
                    putString("keyword", keyword)
                    putInt("titleId", titleId)
                }
            }
    }
}
