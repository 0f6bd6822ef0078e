package jp.co.obnoto.mangapark.view.search.new_result.page

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.airbnb.epoxy.EpoxyRecyclerView
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity

/**
 * One tab of a keyword or same-author search result: NewSearchResultPagePresenter searches the
 * tab's kind of title, the page lists what it found (or says nothing was found) and tells the
 * Activity the count for the tab's title; a title opens its detail.
 */
class NewSearchResultPageFragment : Fragment(), NewSearchResultPageView {

    @Inject
    lateinit var repository: LegacyMangaRepository

    private val presenter by lazy { NewSearchResultPagePresenter(this, repository) }
    private val tab get() = requireArguments().getSerializable("tab") as SearchTab

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(presenter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search_result_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireArguments().run {
            presenter.search(tab, getSerializable("mode") as LegacySearchMode, getString("keyword")!!, getInt("titleId"))
        }
    }

    override fun setLoadingIndicator(active: Boolean) {
        view?.findViewById<View>(R.id.search_result_progress)?.visibility = if (active) View.VISIBLE else View.GONE
    }

    override fun showResults(titles: List<TitleIndex>) {
        val view = view ?: return
        val placeholder = ContextCompat.getDrawable(view.context, R.drawable.placeholder_thumbnail)!!
        view.findViewById<EpoxyRecyclerView>(R.id.search_result_list)
            .setControllerAndBuildModels(NewSearchResultPageController(titles, presenter, tab, placeholder))
        view.findViewById<View>(R.id.search_result_empty).visibility = if (titles.isEmpty()) View.VISIBLE else View.GONE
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
