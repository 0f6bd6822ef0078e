/*
 * Lists the titles a magazine publishes, fed by StorePublishedMagazineTitleListViewModel through
 * an Epoxy controller. newInstance stores the magazine's id, and setComponentId receives it on a
 * fresh start. After that, the titles fill the rows and the empty view, the view state drives the
 * spinner, and the content state drives the error. Refresh events reload with true, and Select
 * opens the title against the current list.
 */
package jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.store.list.StoreListFragment

/** The comic titles a magazine publishes: StorePublishedMagazineTitleListViewModel's list; a title opens its detail. */
class PublishedMagazineTitleFragment : StoreListFragment() {
    val viewModel: StorePublishedMagazineTitleListViewModel by lazy { provideViewModel(StorePublishedMagazineTitleListViewModel::class.java) }
    private val controller by lazy { StorePublishedMagazineTitleListController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.setUp(controller, onRefresh = { viewModel.refresh() })
        viewModel.titles.observe(viewLifecycleOwner) {
            controller.setData(it)
            showEmpty(it.isEmpty())
        }
        viewModel.viewStateLiveData.observe(viewLifecycleOwner) { showLoading(it) }
        viewModel.contentStateLiveData.observe(viewLifecycleOwner) { showError(it) }
        viewModel.actionEventsLiveData.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                Action.Refresh -> viewModel.reloadTitles(true)
                is Action.Select -> openTitle(e.titleId, viewModel.titles.value)
                null -> Unit
            }
        }
        // Only on a fresh start; a restored fragment does not read the argument again.
        if (savedInstanceState == null) viewModel.setComponentId(requireArguments().getInt(KEY_ID))
    }

    companion object {
        fun newInstance(title: String, titleId: Int) =
            PublishedMagazineTitleFragment().apply { arguments = bundleOf(KEY_TITLE to title, KEY_ID to titleId) }
    }
}
