/*
 * One pager page of a category, genre, zenwa or new-series result. It attaches its controller,
 * then asks the presenter to load the request from its arguments, sorted by update. From the tabs
 * it gets back, it keeps only the page for its own index. That kept page is both the controller's
 * data and the source of the genre when a title opens.
 */
package jp.co.obnoto.mangapark.view.search.result.page

import android.os.Bundle
import android.view.View
import com.airbnb.epoxy.EpoxyRecyclerView
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.data.model.SortType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.domain.repository.TitleRepository
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.search.ListPageFragment

/**
 * One tab of a category, genre, zenwa or new-series search result: the titles of the tab's genre,
 * loaded once by SearchResultPagePresenter; a title opens its detail.
 */
class SearchResultPageFragment : ListPageFragment(), SearchResultPageView {

    @Inject
    lateinit var titleRepository: TitleRepository

    @Inject
    lateinit var legacyMangaRepository: LegacyMangaRepository

    /**
     * Lazy, so it is first read in ListPageFragment.onCreate, after injection.
     */
    override val presenter by lazy { SearchResultPagePresenter(this, titleRepository, legacyMangaRepository) }
    private val controller by lazy { SearchResultPageController(presenter) }
    /**
     * Empty until the first showTabs, so a title opened before then falls back to manga.
     */
    private var shown = SearchResultTabs(emptyList())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<EpoxyRecyclerView>(R.id.search_result_list).setController(controller)
        // Runs on every view creation and always sorts by update. create always sets the request,
        // so the !! holds.
        presenter.load(requireArguments().getParcelable<SearchResultRequest>(KEY_REQUEST)!!, SortType.UPDATE)
    }

    override fun showTabs(tabs: SearchResultTabs) {
        // The index argument picks which page of the presenter's tabs this fragment shows.
        shown = tabs.page(requireArguments().getInt(KEY_INDEX))
        controller.setData(shown)
    }

    override fun showProgress(show: Boolean) = setProgressShown(show)

    /**
     * Retry reruns the exact request that failed.
     */
    override fun showError(error: ApiError, request: ParkRequest) = showErrorDialog(error) { presenter.loadRequest(request) }

    override fun showTitle(titleId: Int) {
        // A title missing from the shown page opens as manga.
        val genre = shown.items.firstOrNull { it.id == titleId }?.genre ?: TitleGenre.MANGA
        startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), titleId, genre))
    }

    companion object {
        private const val KEY_REQUEST = "request"
        private const val KEY_INDEX = "index"

        fun create(request: SearchResultRequest, index: Int) = SearchResultPageFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_REQUEST, request)
                putInt(KEY_INDEX, index)
            }
        }
    }
}
