/*
 * Hosts the store tab. StoreTopViewModel's state flow drives the list, the loading display and the
 * error display, while its one-shot events open screens through open. Loading is tied to
 * selection: onSelected may arrive before or after the view exists, and the selected flag lets
 * onViewCreated catch up, so show runs once the tab is both chosen and laid out.
 */
package jp.co.obnoto.mangapark.view.store.top

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
import jp.co.obnoto.mangapark.ui.store.list.StoreListActivity
import jp.co.obnoto.mangapark.view.subscription.list.SubscriptionListActivity
import jp.co.obnoto.mangapark.ui.top.TabPageFragment
import jp.co.obnoto.mangapark.ui.top.store.StoreTopController
import jp.co.obnoto.mangapark.ui.top.store.StoreTopEffect
import jp.co.obnoto.mangapark.ui.top.store.StoreTopViewModel
import jp.co.obnoto.mangapark.util.ActionRouter
import kotlinx.coroutines.launch
import storeusecase.StoreConfigUseCase
import storeusecase.StoreIndexUseCase
import timber.log.Timber
import tracking.Tracker
import javax.inject.Inject

/**
 * The store tab of the top shell: StoreTopViewModel's store through StoreTopController. The store
 * loads when the tab is first shown; each tap's StoreTopEffect opens the screen it names.
 */
class StoreFragmentHolder : TabPageFragment(), LegacyStoreTopContract.View {
    @Inject
    lateinit var storeIndexUseCase: StoreIndexUseCase

    @Inject
    lateinit var storeConfigUseCase: StoreConfigUseCase

    @Inject
    lateinit var tracker: Tracker

    /**
     * Built by tabViewModel from topDelegate, the injected use cases and the tracker, so injection
     * must come first.
     */
    val viewModel by tabViewModel { StoreTopViewModel(topDelegate, storeIndexUseCase, storeConfigUseCase, tracker) }
    private val controller by lazy {
        StoreTopController(viewModel).apply {
            // The banner under the rows is built before the store loads: rows that arrive above it
            // are shown from the top, not scrolled past.
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    // view is null once the fragment's view is gone, so inserts that arrive later
                    // are ignored.
                    if (positionStart == 0) view?.findViewById<RecyclerView>(R.id.tab_list)?.scrollToPosition(0)
                }
            })
        }
    }
    /**
     * Set on the first onSelected and never cleared, so a view recreated later shows the store,
     * and loads it if needed, without waiting for another selection.
     */
    private var selected = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.showList(controller, { viewModel.refreshWithLoading() }, { viewModel.clearState() })
        // Each event is consumed once, so a recreated view does not reopen a screen.
        viewModel.events.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::open) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on the next start, picking up the
            // current state again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.stateFlow.collect { state ->
                    controller.setData(state)
                    showLoading(state.status)
                    showApiError(state.error)
                }
            }
        }
        // Covers onSelected arriving before the view exists: if the tab is chosen while the view
        // is null, onSelected skips show, and this call makes up for it.
        if (selected) show()
    }

    override fun onSelected() {
        selected = true
        // With no view yet, show waits for onViewCreated.
        if (view != null) show()
    }

    /** The first show loads the store; later shows keep it (pull to refresh reloads). */
    private fun show() {
        // The screen is tracked on every show, including later returns to the tab.
        viewModel.trackScreen()
        // Loads only from an empty, error-free, idle state. After a failed load the error is set,
        // so showing the tab again does not retry, and a load already running is not started
        // twice.
        if (viewModel.stateFlow.value.run { store == null && error == null && status.isLoading.not() }) {
            viewModel.refreshWithLoading()
        }
    }

    private fun open(effect: StoreTopEffect) {
        val context = requireContext()
        // Effects with no branch here are only logged.
        when (effect) {
            is StoreTopEffect.EventDetail -> ActionRouter(requireActivity()).route(effect.event)
            is StoreTopEffect.ItemDetail -> startActivity(VolumeDetailActivity.createIntent(context, effect.volumeId))
            is StoreTopEffect.ItemList -> startActivity(VolumeListActivity.createIntent(context, effect.titleId))
            is StoreTopEffect.MagazineItem -> startActivity(IssueDetailActivity.createIntent(context, effect.issueId))
            is StoreTopEffect.SubscriptionList -> startActivity(SubscriptionListActivity.createIntent(context))
            is StoreTopEffect.UpdatedTab -> startActivity(StoreListActivity.createIntent(context, StoreTag.UPDATED))
            is StoreTopEffect.ParkLimitedTab ->
                startActivity(StoreListActivity.createIntent(context, StoreTag.PARK_LIMITED, tagId = effect.storeId))
            is StoreTopEffect.RankingTab -> startActivity(StoreListActivity.createIntent(context, StoreTag.RANKING))
            is StoreTopEffect.MagazineTab -> startActivity(StoreListActivity.createIntent(context, effect.tag))
            is StoreTopEffect.TimeSaleTab -> startActivity(StoreListActivity.createIntent(context, StoreTag.TIME_SALE))
            is StoreTopEffect.FreeVolumeTab -> startActivity(StoreListActivity.createIntent(context, StoreTag.FREE_VOLUME))
            is StoreTopEffect.UnPurchasedUpdatedTab ->
                startActivity(StoreListActivity.createIntent(context, StoreTag.UN_PURCHASED_UPDATED))
            else -> Timber.d("no screen for %s", effect)
        }
    }

    companion object {
        fun newInstance() = StoreFragmentHolder()
    }
}
