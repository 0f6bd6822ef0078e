/*
 * Shows one manga title's detail and turns the view model's output into screens. The view model is
 * created lazily from injected factories on first access, so injection must happen before that.
 * onViewCreated restores saved state, attaches the controller, and observes two streams: the
 * detail result, which feeds the controller, and one-shot events, which handle maps to activities,
 * dialogs or view model calls. A paid chapter goes through showReadOptions and then buy, which
 * calls the purchase use case in the view's coroutine scope and reloads the title on success.
 */
package jp.co.obnoto.mangapark.ui.manga.title.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.RecyclerView
import io.grpc.Status
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.di.TitleDetailViewModels
import jp.co.obnoto.mangapark.model.request.MangaTitleDetailRequest
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.showApiError
import jp.co.obnoto.mangapark.ui.manga.volume.showCoinShortage
import jp.co.obnoto.mangapark.ui.ranking.RankingActivity
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.search.result.LegacySearchResultActivity
import kotlinx.coroutines.launch
import usecase.PurchaseChapterUseCase
import jp.co.obnoto.mangapark.core.common.ApiResult
import javax.inject.Inject

/**
 * A manga title's detail page: MangaTitleDetailViewModel's state through MangaTitleDetailController,
 * and its events turned into navigation. A chapter that needs coins is bought after a confirmation;
 * a refusal for too few coins offers the coin shop.
 */
class MangaTitleDetailFragment : CatalogListFragment() {
    /**
     * Field-injected, and first read inside the lazy viewModel initializer, which therefore fails
     * if it runs before injection.
     */
    @Inject
    lateinit var viewModels: TitleDetailViewModels

    @Inject
    lateinit var purchaseChapter: PurchaseChapterUseCase

    val viewModel: MangaTitleDetailViewModel by lazy {
        // The initializer runs only when this fragment has no stored MangaTitleDetailViewModel
        // yet, so one instance survives configuration changes. Its SavedStateHandle starts from
        // the fragment arguments that newInstance sets.
        ViewModelProvider(this, viewModelFactory { initializer { viewModels.manga(createSavedStateHandle()) } })[MangaTitleDetailViewModel::class.java]
    }
    /**
     * Created once per fragment instance, so a view recreated from the back stack gets the same
     * controller again in showList.
     */
    private val controller by lazy { MangaTitleDetailController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on every view creation, with null the first time, and before any observer below is
        // attached.
        viewModel.restoreState(savedInstanceState)
        // This registers on the fragment's lifecycle, not the view's, so the view model keeps
        // getting callbacks while the view is destroyed on the back stack.
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        // Success hands the data to the controller and then tells the view model that the page
        // loaded. A failure shows its error and adds a full reload as the retry only when the
        // error carries no retry of its own.
        viewModel.detailStateLiveData.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ApiResult.Success -> {
                    controller.setData(result.data)
                    viewModel.onPageLoaded()
                }
                is ApiResult.Failure -> requireContext().showApiError(result.error.apply { if (retryAction == null) setRetry { viewModel.loadTitle(reload = true) } })
            }
        }
        // getContentIfNotHandled returns each event once, so an observer attached again after the
        // view is recreated does not replay the last navigation.
        viewModel.eventsLiveData.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::handle) }
        // Back presses go to the view model instead of the default handling; the callback is
        // removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { viewModel.onNavigateBack() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Called after the superclass, so the view model writes its own keys into the same bundle.
        viewModel.saveState(outState)
    }

    /**
     * Maps each event to its effect. Loading events do nothing here.
     */
    private fun handle(state: TitleListState) {
        val context = requireContext()
        when (state) {
            // Finishes the whole host activity, not just this fragment.
            TitleListState.Close -> requireActivity().finish()
            TitleListState.ShowLoading, TitleListState.HideLoading -> Unit
            TitleListState.ShowRewardRequested -> viewModel.showMovieRewardAd(requireActivity())
            is TitleListState.ShowToast -> Toast.makeText(context, state.messageRes, Toast.LENGTH_SHORT).show()
            is TitleListState.ShowError -> requireContext().showApiError(state.error)
            is TitleListState.ChapterIndexSelected -> view?.findViewById<RecyclerView>(R.id.catalog_list)
                ?.scrollToPosition(controller.getLasReadChapterPosition(state.index))
            is TitleListState.RewardDialog -> showReadOptions(state)
            is TitleListState.EventClicked -> ActionRouter(requireActivity()).route(state.event)
            is TitleListState.ShareSns -> startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${state.sns.text} ${state.sns.shareUrl}"), state.sns.text)
            )
            is TitleListState.VolumeSelected -> startActivity(VolumeDetailActivity.createIntent(context, state.volumeId))
            is TitleListState.OpenReview -> startActivity(CustomWebViewActivity.createIntent(context, url = state.reviewUrl))
            is TitleListState.EpisodeSelected -> (viewModel.detailStateLiveData.value as? ApiResult.Success)?.data?.title?.chapterList
                ?.findChapter(state.chapterId)?.let(viewModel::onChapterClicked)
            is TitleListState.AdTarget -> startActivity(RankingActivity.createIntent(context, state.target))
            is TitleListState.TagSelected -> startActivity(LegacySearchResultActivity.create(context, SearchResultRequest.Genre(state.tag.name, state.tag.id)))
            is TitleListState.OpenChapterViewer -> (activity as? LegacyMangaTitleDetailActivity)?.openViewer(state.request.toViewerRequest())
        }
    }

    /** A chapter that needs coins: buy it (then it opens), or watch a movie when the title offers one. */
    private fun showReadOptions(state: TitleListState.RewardDialog) {
        val chapter = state.chapter
        // freePrice is the amount shown in the confirmation message, together with the chapter
        // name and sub-name.
        val price = chapter.freePrice
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.catalog_buy_confirm_title)
            .setMessage(getString(R.string.title_detail_chapter_buy_message, chapter.name, chapter.subName, price))
            .setPositiveButton(R.string.catalog_volume_buy) { _, _ -> buy(chapter.id) }
            .setNegativeButton(R.string.catalog_cancel) { _, _ -> viewModel.onDialogClosed() }
            .apply {
                // Both conditions must hold: the event allows rewards, and a movie reward exists
                // and reports itself available.
                if (state.rewardAvailable && state.movieReward?.isAvailable() == true) {
                    setNeutralButton(R.string.title_detail_watch_movie) { _, _ -> viewModel.startMovieReward(requireActivity(), chapter.id) }
                }
            }
            .show()
    }

    /**
     * Buys, then opens the chapter and reloads the title so its list shows the purchase. The
     * coroutine is cancelled if the view is destroyed first.
     */
    private fun buy(chapterId: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = purchaseChapter.execute(chapterId)) {
                is ApiResult.Success -> {
                    viewModel.openChapter(chapterId)
                    viewModel.loadTitle()
                }
                is ApiResult.Failure -> if (result.error.code == Status.Code.FAILED_PRECONDITION.value()) {
                    requireContext().showCoinShortage()
                } else {
                    // The retry is attached before showing, so pressing it runs the same purchase
                    // again for this chapter id.
                    result.error.setRetry { buy(chapterId) }
                    requireContext().showApiError(result.error)
                }
            }
        }
    }

    companion object {
        /**
         * The request goes under "request" in the arguments, which is where the view model's
         * SavedStateHandle reads from.
         */
        fun newInstance(request: MangaTitleDetailRequest) = MangaTitleDetailFragment().apply {
            arguments = bundleOf("request" to request)
        }
    }
}
