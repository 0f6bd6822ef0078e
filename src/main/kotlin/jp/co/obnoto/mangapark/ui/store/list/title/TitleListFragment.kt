/*
 * Lists the titles of one store tag using StoreTitleListViewModel and an Epoxy controller.
 * newInstance stores the tag id, and selectTag receives it on a fresh start. The title index then
 * fills the rows and the empty view, the refresh state drives the spinner, and the error message
 * drives the error. Only OpenTitleDetail navigates, against the titles currently held; Default
 * does nothing.
 */
package jp.co.obnoto.mangapark.ui.store.list.title

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.store.list.StoreListFragment

/** The titles of a store tag (PARK_LIMITED): StoreTitleListViewModel's list; a title opens its detail. */
class TitleListFragment : StoreListFragment() {
    val viewModel: StoreTitleListViewModel by lazy { provideViewModel(StoreTitleListViewModel::class.java) }
    private val controller by lazy { StoreTitleListController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.setUp(controller, onRefresh = { viewModel.refresh(true) })
        viewModel.titleIndexLiveData.observe(viewLifecycleOwner) {
            controller.setData(it)
            showEmpty(it.titles.isEmpty())
        }
        viewModel.refreshStateLiveData.observe(viewLifecycleOwner) { showLoading(it) }
        viewModel.errorMessageLiveData.observe(viewLifecycleOwner) { showError(it) }
        viewModel.navigationEventLiveData.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                is TitleListNavigation.OpenTitleDetail -> openTitle(e.titleId, viewModel.titleIndexLiveData.value?.titles)
                else -> Unit
            }
        }
        if (savedInstanceState == null) viewModel.selectTag(requireArguments().getInt(KEY_ID))
    }

    companion object {
        fun newInstance(title: String, tagId: Int) = TitleListFragment().apply { arguments = bundleOf(KEY_TITLE to title, KEY_ID to tagId) }
    }
}
