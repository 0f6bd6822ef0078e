/*
 * Lists the newest magazine issues through an Epoxy controller fed by StoreIssueListViewModel,
 * which also drives the spinner, the error and the empty view. Pull-to-refresh and the Reload
 * event both call setLoading(true). Retry asks the view model to emit Reload, so it loops back
 * through the same event stream. Issue events start the viewer or the issue detail Activity, and
 * purchases go to the detail page too.
 */
package jp.co.obnoto.mangapark.ui.store.list.issue

import android.os.Bundle
import android.view.View
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.store.list.StoreListFragment
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

/** The newest magazine issues (MAGAZINE): an issue opens its page or the viewer. */
class IssueListFragment : StoreListFragment() {
    val viewModel: StoreIssueListViewModel by lazy { provideViewModel(StoreIssueListViewModel::class.java) }
    private val controller by lazy { StoreIssueListController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        // Retry does not load directly: emitReloadEvent comes back as Reload below and ends in
        // setLoading(true).
        view.setUp(controller, onRefresh = { viewModel.setLoading(true) }, onRetry = { viewModel.emitReloadEvent() })
        viewModel.response.observe(viewLifecycleOwner) {
            controller.setData(it)
            showEmpty(it.chapters.isEmpty())
        }
        viewModel.uiState.observe(viewLifecycleOwner) { showLoading(it) }
        viewModel.error.observe(viewLifecycleOwner) { showError(it) }
        viewModel.event.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                StoreIssueListEvent.Reload -> viewModel.setLoading(true)
                // After new data arrives, the list starts again at its first issue.
                StoreIssueListEvent.ListUpdated -> list.scrollToPosition(0)
                is StoreIssueListEvent.ReadVolume -> startActivity(MangaViewerActivity.createIntent(requireContext(), e.request))
                is StoreIssueListEvent.OpenDetail -> startActivity(IssueDetailActivity.createIntent(requireContext(), e.issueId))
                // Buying happens on the issue's page.
                is StoreIssueListEvent.PurchaseVolume -> startActivity(IssueDetailActivity.createIntent(requireContext(), e.issue.id))
                null -> Unit
            }
        }
        // The first load uses setLoading's default argument, unlike the refresh and reload paths,
        // which pass true.
        if (savedInstanceState == null) viewModel.setLoading()
    }

    companion object {
        fun newInstance() = IssueListFragment()
    }
}
