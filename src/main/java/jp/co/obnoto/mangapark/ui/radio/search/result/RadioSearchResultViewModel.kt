/*
 * Searches radio and voice drama titles by an actor-name kana initial and exposes the list state
 * as a StateFlow. Selections are exposed as one-shot LiveData events. searchByInitialChar stores
 * the initial and runs the search. refreshSearch and resetSearch rerun it with the stored initial
 * and do nothing before the first search. Each search sets a status, calls the use case in
 * viewModelScope, and writes Loaded along with either the items or the error.
 */
package jp.co.obnoto.mangapark.ui.radio.search.result

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ih.TitleListState
import jp.co.obnoto.mangapark.model.RadioIndexItem
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import qd.KanaInitial
import jp.co.obnoto.mangapark.core.common.ApiResult

class RadioSearchResultViewModel constructor(
    private val searchRadioByActorNameUseCase: SearchRadioByActorNameUseCase
) : ViewModel() {

    private val uiState: MutableStateFlow<TitleListState> = MutableStateFlow(TitleListState())
    val uiStateFlow: StateFlow<TitleListState> = uiState.asStateFlow()

    private val mutableResults = MutableLiveData<SpecialEvent<SearchResultEvent>>()
    val results: LiveData<SpecialEvent<SearchResultEvent>> = mutableResults

    /**
     * This stays null until searchByInitialChar is called.
     */
    private var initialChar: KanaInitial? = null

    private fun search(initialChar: KanaInitial, isPullToRefresh: Boolean) {
        // A pull-to-refresh sets Loading; any other call sets Idle before the request starts.
        uiState.update {
            it.copy(status = if (isPullToRefresh) LoadStatus.Loading else LoadStatus.Idle)
        }
        // Earlier launches are not cancelled, so when searches overlap, the one that finishes last
        // sets the state.
        viewModelScope.launch {
            when (val result = searchRadioByActorNameUseCase(initialChar)) {
                is ApiResult.Success -> {
                    uiState.update {
                        // Success replaces items and status only, so an error from an earlier
                        // failure stays in the state.
                        it.copy(status = LoadStatus.Loaded, items = result.data.items)
                    }
                }
                is ApiResult.Failure -> {
                    uiState.update {
                        // Failure keeps the previously loaded items and adds the error.
                        it.copy(status = LoadStatus.Loaded, error = result.error)
                    }
                }
            }
        }
    }

    fun selectRadio(radioIndex: RadioIndexItem) {
        // Only RADIO and VOICE_DRAMA items emit an event, carrying the item's id; other genres are
        // ignored.
        when (radioIndex.genre) {
            TitleGenre.RADIO -> {
                mutableResults.value = SpecialEvent(
                    SearchResultEvent.RadioSelected(
                        radioIndex.id
                    )
                )
            }
            TitleGenre.VOICE_DRAMA -> {
                mutableResults.value = SpecialEvent(
                    SearchResultEvent.VoiceDramaSelected(
                        radioIndex.id
                    )
                )
            }
            else -> {}
        }
    }

    fun resetSearch() {
        // The error is cleared first, even when no initial is stored and no search follows.
        uiState.update { it.copy(error = null) }
        initialChar?.let {
            search(it, isPullToRefresh = false)
        }
    }

    fun refreshSearch() {
        initialChar?.let {
            search(it, isPullToRefresh = true)
        }
    }

    fun searchByInitialChar(initialChar: KanaInitial) {
        // This initial is stored for later use by refreshSearch and resetSearch.
        this.initialChar = initialChar
        search(initialChar, isPullToRefresh = false)
    }
}
