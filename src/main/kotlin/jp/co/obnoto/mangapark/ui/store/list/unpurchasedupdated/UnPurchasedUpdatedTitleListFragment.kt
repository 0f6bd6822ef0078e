/*
 * Lists titles from UnPurchasedUpdatedTitleListViewModel with its own inline Epoxy controller,
 * driven by a flow of TitleListState rather than LiveData. While the view is at least started,
 * each state sets the rows, the spinner, the error and the empty view. Click events still come
 * through LiveData and open the tapped title against the current state's titles. The first load
 * runs only on a fresh start, and every resume reports the screen to the view model's tracking.
 */
package jp.co.obnoto.mangapark.ui.store.list.unpurchasedupdated

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.airbnb.epoxy.TypedEpoxyController
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import jp.co.obnoto.mangapark.TitleItemModel_
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.ui.store.list.StoreListFragment
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

/** What the unpurchased-updated list asks its screen to do. */
sealed class UnPurchasedUpdatedTitleListEvent {
    data class ComicIndexClick(val comicId: Int) : UnPurchasedUpdatedTitleListEvent()
}

/**
 * The titles with volumes not bought yet, newest update first (StoreTag.UN_PURCHASED_UPDATED):
 * UnPurchasedUpdatedTitleListViewModel's titles as the store lists' title rows; a title opens its detail.
 */
class UnPurchasedUpdatedTitleListFragment : StoreListFragment() {
    val viewModel: UnPurchasedUpdatedTitleListViewModel by lazy { provideViewModel(UnPurchasedUpdatedTitleListViewModel::class.java) }

    /**
     * Not lazy: it reads viewModel only inside click listeners, so building it with the fragment
     * does not create the view model early.
     */
    private val controller = object : TypedEpoxyController<List<TitleIndex>>() {
        // Row ids are built from title.id, so each title must appear only once in the list for the
        // ids to stay unique.
        override fun buildModels(titles: List<TitleIndex>) = titles.forEachIndexed { position, title ->
            TitleItemModel_().id("unPurchasedUpdated_${title.id}").titleIndex(title)
                .onClickListener(View.OnClickListener { view ->
                    AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
                    // After the tracking hook, the view model gets the row's 0-based index and the
                    // title id; a tap on the third row passes position 2.
                    viewModel.onItemClick(position, title.id)
                })
                .addTo(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.setUp(controller, onRefresh = viewModel::onSwipeRefresh, onRetry = viewModel::retry)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and starts over after each
            // stop, so no rows are set on a stopped view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    controller.setData(state.titles)
                    showLoading(state.loadStatus)
                    showError(state.error)
                    // The empty view shows only once loading has ended with no titles, so it does
                    // not appear while the first load is still running.
                    showEmpty(state.titles.isEmpty() && state.loadStatus == LoadingState.Loaded)
                }
            }
        }
        viewModel.event.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                is UnPurchasedUpdatedTitleListEvent.ComicIndexClick -> openTitle(e.comicId, viewModel.uiState.value.titles)
                null -> Unit
            }
        }
        // Only on a fresh start, not when restoring from saved state.
        if (savedInstanceState == null) viewModel.reload()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from a title's detail, so the screen is
        // reported each time it comes back.
        viewModel.trackScreen()
    }

    companion object {
        fun newInstance(title: String) = UnPurchasedUpdatedTitleListFragment().apply { arguments = bundleOf(KEY_TITLE to title) }
    }
}
