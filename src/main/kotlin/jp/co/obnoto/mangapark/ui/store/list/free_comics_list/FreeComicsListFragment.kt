/*
 * Hosts the free-comics list as a Compose screen inside a store-list fragment. The view is a
 * ComposeView drawing FreeComicsListScreen from the view model, so the list, refresh and empty
 * state all live in the screen. onViewCreated only watches events, opening a comic against the
 * comics of the current ui state or finishing the Activity.
 */
package jp.co.obnoto.mangapark.ui.store.list.free_comics_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import jp.co.obnoto.mangapark.ui.store.list.StoreListFragment

/** What the free-comics list asks its screen to do. */
sealed class FreeComicsListEvent {
    data class ComicClick(val id: Int) : FreeComicsListEvent()
    object EmptyClick : FreeComicsListEvent()
    object NavigateUp : FreeComicsListEvent()
}

/** The free-comics list (StoreTag.FREE_VOLUME): FreeComicsListScreen; a title opens its detail. */
class FreeComicsListFragment : StoreListFragment() {
    val viewModel: FreeComicsListViewModel by lazy { provideViewModel(FreeComicsListViewModel::class.java) }

    /**
     * Replaces whatever view the base class would build; no controller or setUp is involved here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { FreeComicsListScreen(viewModel) } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // EmptyClick falls into the else branch and does nothing here, as does any event
        // getContentIfNotHandled gives back that is neither ComicClick nor NavigateUp.
        viewModel.events.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                is FreeComicsListEvent.ComicClick -> openTitle(e.id, viewModel.uiStateFlow.value.comicIndex?.comics)
                FreeComicsListEvent.NavigateUp -> requireActivity().finish()
                else -> Unit
            }
        }
    }

    companion object {
        fun newInstance() = FreeComicsListFragment()
    }
}
