/*
 * Tab page of the top shell that lists the zenwa index. Titles flow from ZenwaViewModel's live
 * data into ZenwaController, and the load state drives the loading indicator. One-shot page-state
 * events become detail screens or the empty message. The view model observes the view's lifecycle,
 * and every observer is registered in onViewCreated against viewLifecycleOwner, so all of them end
 * with the view.
 */
package jp.co.obnoto.mangapark.view.manga.zenwa

import android.os.Bundle
import android.view.View
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.ui.top.TabPageFragment
import jp.co.obnoto.mangapark.ui.zenwa.PageState
import jp.co.obnoto.mangapark.ui.zenwa.ZenwaController
import jp.co.obnoto.mangapark.ui.zenwa.ZenwaViewModel
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import storeusecase.GetZenkanIndexUseCase
import tracking.Tracker
import javax.inject.Inject

/**
 * The zenwa tab of the top shell: ZenwaViewModel's titles through ZenwaController; its page states
 * become navigation (a picked title opens its detail; an empty index shows the retry).
 */
class ZenwaFragmentHolder : TabPageFragment(), LegacyZenwaContract.View {
    @Inject
    lateinit var getZenkanIndexUseCase: GetZenkanIndexUseCase

    @Inject
    lateinit var tracker: Tracker

    /**
     * The factory reads the injected fields, so it must not run before injection.
     */
    val viewModel by tabViewModel { ZenwaViewModel(getZenkanIndexUseCase, tracker) }
    /**
     * Lazy, so it is built from the view model on first use in onViewCreated.
     */
    private val controller by lazy { ZenwaController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycle.addObserver(viewModel)
        // Both callbacks reload with the same argument.
        view.showList(controller, { viewModel.reload(true) }, { viewModel.reload(true) })
        viewModel.zenkanIndex.observe(viewLifecycleOwner) { items ->
            controller.setData(items)
            // An empty index is handed back to the view model; a non-empty one passes null to
            // showError.
            if (items.isEmpty()) viewModel.showEmptyPage() else showError(null)
        }
        viewModel.loadState.observe(viewLifecycleOwner) { showLoading(it) }
        viewModel.pageState.observe(viewLifecycleOwner) { event ->
            when (val state = event.getContentIfNotHandled()) {
                is PageState.Selected -> openTitle(state.id)
                is PageState.Title -> openTitle(state.titleId)
                PageState.Empty -> showError(getString(R.string.tab_empty))
                null -> Unit
            }
        }
    }

    /**
     * Always opens the detail as a manga title, whichever page state asked for it.
     */
    private fun openTitle(titleId: Int) =
        startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), titleId, TitleGenre.MANGA))

    override fun onSelected() {}

    companion object {
        fun newInstance() = ZenwaFragmentHolder()
    }
}
