package jp.co.obnoto.mangapark.view.manga.favorite_history.page

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.airbnb.epoxy.EpoxyRecyclerView
import com.airbnb.epoxy.TypedEpoxyController
import dagger.android.support.AndroidSupportInjection
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.LegacyHistoryRepository
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity.FavoriteHistoryMode
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.search.result.page.epoxy.TitleIndexModel
import network.api.model.TitleIndexList

/**
 * One bookshelf page (favorites, history or purchased), loaded by FavoriteHistoryPagePresenter each
 * time the page starts. A bookmark can be deleted and a history entry hidden from its row; a
 * title opens its detail, a purchased title its purchased volumes and issues.
 */
class FavoriteHistoryPageFragment : Fragment(), FavoriteHistoryPageView {

    @Inject
    lateinit var apiClient: ApiClient

    @Inject
    lateinit var legacyHistoryRepository: LegacyHistoryRepository

    val mode: FavoriteHistoryMode
        get() = requireArguments().getSerializable(KEY_MODE) as FavoriteHistoryMode

    private val presenter by lazy { FavoriteHistoryPagePresenter(this, BookmarkRepository(apiClient), legacyHistoryRepository) }
    private val controller = object : TypedEpoxyController<List<TitleIndex>>() {
        override fun buildModels(data: List<TitleIndex>) = data.forEach { title ->
            TitleIndexModel(title)
                .id("favoriteHistory${title.id}")
                .onClick { if (mode == FavoriteHistoryMode.PURCHASED) presenter.openTitle(it, title.name) else presenter.openTitleIndex(title) }
                .onDelete(when (mode) {
                    FavoriteHistoryMode.FAVORITE -> presenter::removeBookmark
                    FavoriteHistoryMode.HISTORY -> presenter::removeHistory
                    else -> null
                })
                .addTo(this)
        }
    }
    private var titles: List<TitleIndex> = emptyList()

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(presenter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search_result_page, container, false).also {
            it.findViewById<EpoxyRecyclerView>(R.id.search_result_list).setController(controller)
        }

    override fun onStart() {
        super.onStart()
        presenter.showMode(mode)
    }

    override fun setLoading(loading: Boolean) {
        view?.findViewById<View>(R.id.search_result_progress)?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun showTitles(titles: List<TitleIndex>) {
        this.titles = titles
        controller.setData(titles)
        view?.findViewById<View>(R.id.search_result_empty)?.visibility = if (titles.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun showPurchased(purchased: TitleIndexList) = showTitles(purchased.titlesList.map(TitleIndex::create))

    override fun showError(e: StatusRuntimeException) {
        val error = ApiError.from(e)
        AlertDialog.Builder(requireContext()).setTitle(error.title).setMessage(error.message)
            .setPositiveButton(R.string.retry) { _, _ -> presenter.showMode(mode) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    override fun removeItem(position: Int) = showTitles(titles.filterIndexed { i, _ -> i != position })

    override fun navigateToTitle(genre: TitleGenre, titleId: Int) =
        startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), titleId, genre))

    override fun navigateToTitle(titleId: Int, titleName: String) =
        Unit // PURCHASED_TODO startActivity(PurchasedVolumeIssueListActivity.createIntent(requireContext(), titleId, titleName))

    companion object {
        private const val KEY_MODE = "mode"

        fun newInstance(mode: FavoriteHistoryMode) = FavoriteHistoryPageFragment().apply {
            arguments = Bundle().apply { putSerializable(KEY_MODE, mode) }
        }
    }
}
