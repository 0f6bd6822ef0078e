package jp.co.obnoto.mangapark.view.search.result.page

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.airbnb.epoxy.EpoxyRecyclerView
import dagger.android.support.AndroidSupportInjection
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

/**
 * One tab of a category, genre, zenwa or new-series search result: the titles of the tab's genre,
 * loaded once by SearchResultPagePresenter; a title opens its detail.
 */
class SearchResultPageFragment : Fragment(), SearchResultPageView {

    @Inject
    lateinit var titleRepository: TitleRepository

    @Inject
    lateinit var legacyMangaRepository: LegacyMangaRepository

    private val presenter by lazy { SearchResultPagePresenter(this, titleRepository, legacyMangaRepository) }
    private val controller by lazy { SearchResultPageController(presenter) }
    private var shown = SearchResultTabs(emptyList())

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
        view.findViewById<EpoxyRecyclerView>(R.id.search_result_list).setController(controller)
        presenter.load(requireArguments().getParcelable<SearchResultRequest>(KEY_REQUEST)!!, SortType.UPDATE)
    }

    override fun showTabs(tabs: SearchResultTabs) {
        shown = tabs.page(requireArguments().getInt(KEY_INDEX))
        controller.setData(shown)
    }

    override fun showProgress(show: Boolean) {
        view?.findViewById<View>(R.id.search_result_progress)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showError(error: ApiError, request: ParkRequest) {
        AlertDialog.Builder(requireContext())
            .setTitle(error.title)
            .setMessage(error.message)
            .setPositiveButton(R.string.retry) { _, _ -> presenter.loadRequest(request) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    override fun showTitle(titleId: Int) {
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
