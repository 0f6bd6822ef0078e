/*
 * Lists one author's titles from StoreAuthorTitleListViewModel. The view model's comic list fills
 * the Epoxy controller and decides the empty view, and its state drives the spinner. Its one-shot
 * events either finish the Activity or open a title against the list currently held.
 */
package jp.co.obnoto.mangapark.ui.store.list.author

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.ui.store.list.StoreListFragment

/** The other comic titles of a title's author: StoreAuthorTitleListViewModel's list; a title opens its detail. */
class AuthorListFragment : StoreListFragment() {
    val viewModel: StoreAuthorTitleListViewModel by lazy { provideViewModel(StoreAuthorTitleListViewModel::class.java) }
    private val controller by lazy { StoreAuthorTitleListController(viewModel) }

    /**
     * `as?` only checks at runtime that the value is a List. Any value that is not a List reads as
     * null, which shows the empty view and hands openTitle no list.
     */
    @Suppress("UNCHECKED_CAST")
    private val titles: List<TitleIndex>? get() = viewModel.comicList.value as? List<TitleIndex>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.setUp(controller, onRefresh = { viewModel.reloadComics(true) })
        viewModel.comicList.observe(viewLifecycleOwner) {
            controller.setData(titles)
            showEmpty(titles.isNullOrEmpty())
        }
        viewModel.state.observe(viewLifecycleOwner) { showLoading(it) }
        viewModel.events.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                AuthorTitleListEvent.Back -> requireActivity().finish()
                is AuthorTitleListEvent.TitleClicked -> openTitle(e.titleId, titles)
                null -> Unit
            }
        }
        // A back press goes to the view model instead of popping. The Activity finishes only when
        // the view model sends Back.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { viewModel.onBackClicked() }
        // The author's title id is read from the arguments and handed over only on a fresh start,
        // not when the fragment is restored from saved state.
        if (savedInstanceState == null) viewModel.setTitleId(requireArguments().getInt(KEY_ID))
    }

    companion object {
        fun newInstance(title: String, titleId: Int) = AuthorListFragment().apply { arguments = bundleOf(KEY_TITLE to title, KEY_ID to titleId) }
    }
}
