/*
 * Hosts the time-sale list as a Compose screen inside a store-list fragment.
 * TimeSaleComicListScreen draws the list from the view model. onViewCreated only watches commands:
 * OpenComic opens a title against the current uiState's comics, and NavigateUp finishes the
 * Activity. Search, and anything already handled, does nothing here.
 */
package jp.co.obnoto.mangapark.ui.store.list.timesalecomic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import jp.co.obnoto.mangapark.ui.store.list.StoreListFragment

/** What the time-sale list asks its screen to do. */
sealed class TimeSaleComicListEvent {
    data class OpenComic(val comicId: Int) : TimeSaleComicListEvent()
    object Search : TimeSaleComicListEvent()
    object NavigateUp : TimeSaleComicListEvent()
}

/** The time-sale list (StoreTag.TIME_SALE): TimeSaleComicListScreen; a title opens its detail. */
class TimeSaleComicListFragment : StoreListFragment() {
    /**
     * Made through the base class's provideViewModel; the Compose screen and the command observer
     * share this one instance.
     */
    val viewModel: TimeSaleComicListViewModel by lazy { provideViewModel(TimeSaleComicListViewModel::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { TimeSaleComicListScreen(viewModel) } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.commands.observe(viewLifecycleOwner) { command ->
            when (val c = command.getContentIfNotHandled()) {
                is TimeSaleComicListEvent.OpenComic -> openTitle(c.comicId, viewModel.uiState.value.comics)
                TimeSaleComicListEvent.NavigateUp -> requireActivity().finish()
                else -> Unit
            }
        }
    }

    companion object {
        fun newInstance() = TimeSaleComicListFragment()
    }
}
