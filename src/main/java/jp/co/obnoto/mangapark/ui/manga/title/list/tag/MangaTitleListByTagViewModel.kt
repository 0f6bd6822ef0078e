/*
 * Loads the titles attached to one tag into a state flow for the screen, and turns a tapped title
 * into a one-shot navigation event. The first load starts in init. clearTitles and refreshTitles
 * rerun the same fetch, which runs in viewModelScope and so is cancelled with the view model.
 */
package jp.co.obnoto.mangapark.ui.manga.title.list.tag

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import storeusecase.GetIndexByTagUseCase
import qd.AccessType
import wg.TitleListState
import jp.co.obnoto.mangapark.core.common.ApiResult

class MangaTitleListByTagViewModel(
    savedStateHandle: SavedStateHandle,
    private val getIndexByTagUseCase: GetIndexByTagUseCase,
    private val tracker2: Tracker,
) : ViewModel(), DefaultLifecycleObserver {
    private val mutableState = MutableStateFlow(TitleListState())
    val uiState: StateFlow<TitleListState> = mutableState.asStateFlow()

    /**
     * Read once from the navigation arguments. requireNotNull throws when the key is absent, so
     * the view model cannot be built without a tag id.
     */
    private val tagId: Int = requireNotNull(savedStateHandle["tagId"])

    private val mutableTitles = MutableLiveData<SpecialEvent?>()
    val titles: LiveData<SpecialEvent?> = mutableTitles

    /**
     * Removes the shown error before the fetch starts. This is not a refresh, so the status goes
     * to Idle rather than Loading.
     */
    fun clearTitles() {
        mutableState.update { state ->
            state.copy(
                error = null,
            )
        }
        fetchTitles(isRefreshing = false)
    }

    fun trackScreen() {
        tracker2.track(
            AnalyticsEvent.TitleListScreen(
                tagId = tagId,
            )
        )
    }

    /**
     * This runs after the property initializers above it, so tagId is already set when the first
     * fetch starts.
     */
    init {
        fetchTitles(isRefreshing = false)
    }

    fun refreshTitles() {
        fetchTitles(isRefreshing = true)
    }

    /**
     * isRefreshing only picks the interim status: true gives Loading and false gives Idle. Both
     * outcomes end in Loaded. On failure the error is stored and any titles already held are kept.
     */
    private fun fetchTitles(isRefreshing: Boolean) {
        mutableState.update { state ->
            state.copy(
                loadStatus = if (isRefreshing) LoadStatus.Loading else LoadStatus.Idle,
            )
        }
        viewModelScope.launch {
            when (val result = getIndexByTagUseCase(tagId, AccessType.VIEW)) {
                is ApiResult.ApiResultSuccess -> {
                    mutableState.update { state ->
                        state.copy(
                            loadStatus = LoadStatus.Loaded,
                            titles = result.value,
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    mutableState.update { state ->
                        state.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error,
                        )
                    }
                }
            }
        }
    }

    /**
     * MANGA, LAB and NOVEL each wrap the id in their own event. Any other genre posts nothing, so
     * the LiveData keeps its previous event. Setting value directly must happen on the main
     * thread.
     */
    fun postTitleGenre(genre: TitleGenre, id: Int) {
        val event: SpecialEvent? = when (genre) {
            TitleGenre.MANGA -> SpecialEvent(MangaTitleListByTagEvent.Manga(id))
            TitleGenre.LAB -> SpecialEvent(MangaTitleListByTagEvent.Lab(id))
            TitleGenre.NOVEL -> SpecialEvent(MangaTitleListByTagEvent.Novel(id))
            else -> null
        }
        event?.let { mutableTitles.value = it }
    }
}
