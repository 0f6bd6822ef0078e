/*
 * Shows a novel title's detail. State arrives as a flow collected while the view is started, and
 * one-shot events arrive as LiveData mapped to screens. Each state rebuilds the controller's data
 * and may show its load error, which errorShown keeps from appearing twice. The first view
 * creation requests the detail, and every resume notifies the view model. A coin purchase is
 * confirmed in a dialog, and after it succeeds the viewer opens and the detail refreshes.
 */
package jp.co.obnoto.mangapark.ui.novel.title.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.grpc.Status
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.di.NovelViewModels
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.ui.manga.volume.showApiError
import jp.co.obnoto.mangapark.ui.manga.volume.showCoinShortage
import jp.co.obnoto.mangapark.ui.novel.chapter.viewer.NovelChapterViewerActivity
import jp.co.obnoto.mangapark.ui.ranking.RankingActivity
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.view.search.result.LegacySearchResultActivity
import kotlinx.coroutines.launch
import usecase.PurchaseChapterUseCase
import jp.co.obnoto.mangapark.core.common.ApiResult
import javax.inject.Inject

/**
 * A novel title's detail page: NovelTitleDetailViewModel's state through NovelTitleDetailController,
 * its events as navigation. A chapter that needs coins is bought after a confirmation, as on the
 * manga page (the same purchase and coins); a read opens the novel viewer.
 */
class NovelTitleDetailFragment : CatalogListFragment() {
    /**
     * Field-injected; first used when the lazy viewModel below is read.
     */
    @Inject
    lateinit var viewModels: NovelViewModels

    @Inject
    lateinit var purchaseChapter: PurchaseChapterUseCase

    val viewModel: NovelTitleDetailViewModel by lazy {
        // The factory runs only if this fragment holds no NovelTitleDetailViewModel yet, and its
        // SavedStateHandle starts from the arguments with "titleId".
        ViewModelProvider(this, viewModelFactory { initializer { viewModels.titleDetail(createSavedStateHandle()) } })[NovelTitleDetailViewModel::class.java]
    }
    /**
     * One controller per fragment instance, reused when the view is created again.
     */
    private val controller by lazy { NovelTitleDetailController(viewModel) }

    /** The load error last shown: a state that still holds it does not show it again. */
    private var errorShown: Any? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.showList(controller)
        // Each event is handled once, even after the observer is attached again to a new view.
        viewModel.events.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::handle) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and starts again on return, so a state already
            // handled can arrive a second time. That is why errors are filtered by errorShown.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    controller.setData(state.detail?.let { NovelTitleDetailState(it, state.isBottomSheetVisible) })
                    // The check compares identity: the same error object arriving again is
                    // skipped, while a new error, even an equal one, is shown and becomes
                    // errorShown. A retry is added only when the error has none.
                    state.error?.takeIf { it !== errorShown }?.let { errorShown = it; requireContext().showApiError(it.apply { if (retryAction == null) setRetry(viewModel::onRetry) }) }
                }
            }
        }
        // A view restored from saved state requests no refresh here; Reload events and purchases
        // still do.
        if (savedInstanceState == null) viewModel.onRefreshDetail()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, which comes after the refresh requested
        // above.
        viewModel.onViewResumed()
    }

    /**
     * Maps each event to a screen, dialog or view model call. Loading events do nothing.
     */
    private fun handle(event: DetailEvent) {
        val context = requireContext()
        when (event) {
            is DetailEvent.OpenViewer -> startActivity(NovelChapterViewerActivity.createIntent(context, event.request))
            is DetailEvent.OpenChapterAccess -> confirmPurchase(event)
            is DetailEvent.ShowMessage -> Toast.makeText(context, event.messageRes, Toast.LENGTH_SHORT).show()
            is DetailEvent.ShowApiError -> requireContext().showApiError(event.error)
            DetailEvent.ShowLoading, DetailEvent.HideLoading -> Unit
            DetailEvent.Reload -> viewModel.onRefreshDetail()
            is DetailEvent.OpenShare -> startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, event.code), null))
            is DetailEvent.OpenCategory -> startActivity(RankingActivity.createIntent(context, event.target))
            is DetailEvent.OpenEvent -> ActionRouter(requireActivity()).route(event.event)
            is DetailEvent.OpenTag -> startActivity(LegacySearchResultActivity.create(context, SearchResultRequest.Genre(event.tag.name, event.tag.id)))
        }
    }

    /**
     * Unlike the manga page, cancelling just closes the dialog, and the movie button depends only
     * on the reward being available.
     */
    private fun confirmPurchase(event: DetailEvent.OpenChapterAccess) {
        val chapter = event.chapter
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.catalog_buy_confirm_title)
            .setMessage(getString(R.string.title_detail_chapter_buy_message, chapter.name, chapter.subName, chapter.freePrice))
            .setPositiveButton(R.string.catalog_volume_buy) { _, _ -> buy(chapter.id) }
            .setNegativeButton(R.string.catalog_cancel, null)
            .apply {
                if (event.movieReward?.isAvailable() == true) {
                    setNeutralButton(R.string.title_detail_watch_movie) { _, _ -> viewModel.onRewardAdClick(requireActivity(), chapter.id) }
                }
            }
            .show()
    }

    /**
     * On success, the viewer opens before the detail refreshes. A FAILED_PRECONDITION code offers
     * the coin shop; any other failure gets a retry that repeats this purchase.
     */
    private fun buy(chapterId: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = purchaseChapter.execute(chapterId)) {
                is ApiResult.Success -> {
                    viewModel.onOpenChapterViewer(chapterId)
                    viewModel.onRefreshDetail()
                }
                is ApiResult.Failure -> if (result.error.code == Status.Code.FAILED_PRECONDITION.value()) {
                    requireContext().showCoinShortage()
                } else {
                    requireContext().showApiError(result.error.apply { setRetry { buy(chapterId) } })
                }
            }
        }
    }

    companion object {
        /**
         * The id is stored under "titleId", the argument the view model's SavedStateHandle starts
         * from.
         */
        fun newInstance(titleId: Int) = NovelTitleDetailFragment().apply { arguments = bundleOf("titleId" to titleId) }
    }
}
