/*
 * Shows one bookshelf list whose mode comes from the fragment arguments. Every start asks the
 * presenter to load that mode again, and the presenter answers through showTitles, showPurchased
 * or showError. The last shown list is kept in titles, so removeItem can drop a row by position
 * without a reload. Taps go back to the presenter, which picks a destination and calls one of the
 * navigateToTitle overloads.
 */
package jp.co.obnoto.mangapark.view.manga.favorite_history.page

import android.os.Bundle
import android.view.View
import com.airbnb.epoxy.EpoxyRecyclerView
import com.airbnb.epoxy.TypedEpoxyController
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
import jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list.PurchasedVolumeIssueListActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.search.ListPageFragment
import jp.co.obnoto.mangapark.view.search.result.page.epoxy.TitleIndexModel
import network.api.model.TitleIndexList

/**
 * One bookshelf page (favorites, history or purchased), loaded by FavoriteHistoryPagePresenter each
 * time the page starts. A bookmark can be deleted and a history entry hidden from its row; a
 * title opens its detail, a purchased title its purchased volumes and issues.
 */
class FavoriteHistoryPageFragment : ListPageFragment(), FavoriteHistoryPageView {

    @Inject
    lateinit var apiClient: ApiClient

    @Inject
    lateinit var legacyHistoryRepository: LegacyHistoryRepository

    /**
     * Read from the arguments on each access. It only works on an instance made by newInstance;
     * without arguments, requireArguments throws.
     */
    val mode: FavoriteHistoryMode
        get() = requireArguments().getSerializable(KEY_MODE) as FavoriteHistoryMode

    /**
     * Built on first use, so apiClient and legacyHistoryRepository must already be injected by
     * then. Otherwise the lateinit access throws.
     */
    override val presenter by lazy { FavoriteHistoryPagePresenter(this, BookmarkRepository(apiClient), legacyHistoryRepository) }
    private val controller = object : TypedEpoxyController<List<TitleIndex>>() {
        // Each row's id is built from the title id, so Epoxy matches rows across updates by title.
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
    /**
     * The list most recently shown; positions passed to removeItem refer to this list.
     */
    private var titles: List<TitleIndex> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<EpoxyRecyclerView>(R.id.search_result_list).setController(controller)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the page reloads each time it becomes visible again.
        presenter.showMode(mode)
    }

    override fun setLoading(loading: Boolean) = setProgressShown(loading)

    override fun showTitles(titles: List<TitleIndex>) {
        this.titles = titles
        controller.setData(titles)
        // An empty list switches on the empty state.
        setEmptyShown(titles.isEmpty())
    }

    override fun showPurchased(purchased: TitleIndexList) = showTitles(purchased.titlesList.map(TitleIndex::create))

    /**
     * The error dialog's retry reloads the same mode.
     */
    override fun showError(e: StatusRuntimeException) = showErrorDialog(ApiError.from(e)) { presenter.showMode(mode) }

    /**
     * For example, with titles [A, B, C] and position 1 the list becomes [A, C]. A position
     * outside the list matches nothing, and the same list is shown again.
     */
    override fun removeItem(position: Int) = showTitles(titles.filterIndexed { i, _ -> i != position })

    override fun navigateToTitle(genre: TitleGenre, titleId: Int) =
        startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), titleId, genre))

    override fun navigateToTitle(titleId: Int, titleName: String) =
        startActivity(PurchasedVolumeIssueListActivity.createIntent(requireContext(), titleId, titleName))

    companion object {
        private const val KEY_MODE = "mode"

        // The mode is stored as a Serializable in the arguments, where the mode getter reads it
        // back.
        fun newInstance(mode: FavoriteHistoryMode) = FavoriteHistoryPageFragment().apply {
            arguments = Bundle().apply { putSerializable(KEY_MODE, mode) }
        }
    }
}
