/*
 * Lists one magazine title's issues from responseLiveData. Errors and empty results become toasts,
 * and navigation events become activity launches. The title id is read from arguments only after
 * every observer is attached, and setPage then starts the load.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.list

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

/** A magazine's issues: IssueListViewModel's list through IssueListController, its events as navigation. */
class IssueListFragment : CatalogListFragment() {
    /**
     * Created on first access and shared by the controller and all observers.
     */
    val viewModel: IssueListViewModel by lazy { provideViewModel(IssueListViewModel::class.java) }
    private val controller by lazy { IssueListController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        // Each response replaces the controller's data.
        viewModel.responseLiveData.observe(viewLifecycleOwner) { controller.setData(it) }
        // A null error shows nothing.
        viewModel.errorLiveData.observe(viewLifecycleOwner) { error ->
            error?.let { Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show() }
        }
        // Each event acts once; null means it was already handled.
        viewModel.navigationEventsLiveData.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                // Refresh is sent straight back as reloadPage(true).
                IssueListViewModel.NavigationEvent.Refresh -> viewModel.reloadPage(true)
                is IssueListViewModel.NavigationEvent.OpenIssueDetail ->
                    startActivity(IssueDetailActivity.createIntent(requireContext(), e.issueId))
                // Buying happens on the issue's page.
                is IssueListViewModel.NavigationEvent.OpenChapterPurchase ->
                    startActivity(IssueDetailActivity.createIntent(requireContext(), e.issue.id))
                is IssueListViewModel.NavigationEvent.OpenViewer ->
                    startActivity(MangaViewerActivity.createIntent(requireContext(), e.request))
                // An empty result is reported by toast; the list itself is left as it is.
                IssueListViewModel.NavigationEvent.ShowEmpty -> Toast.makeText(requireContext(), R.string.store_list_empty, Toast.LENGTH_SHORT).show()
                is IssueListViewModel.NavigationEvent.ShowError -> Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
                null -> Unit
            }
        }
        // getInt gives 0 when the key is missing, so arguments must come from
        // IssueListFragmentFactory.
        viewModel.setPage(requireArguments().getInt(KEY_TITLE_ID))
    }

    companion object {
        /**
         * Public so that IssueListFragmentFactory writes the same key that onViewCreated reads.
         */
        const val KEY_TITLE_ID = "titleId"
    }
}

/** Makes the IssueListFragment for a magazine title. */
object IssueListFragmentFactory {
    /**
     * titleId is kept in arguments, so it survives fragment recreation.
     */
    fun newInstance(titleId: Int): Fragment = IssueListFragment().apply { arguments = bundleOf(IssueListFragment.KEY_TITLE_ID to titleId) }
}
