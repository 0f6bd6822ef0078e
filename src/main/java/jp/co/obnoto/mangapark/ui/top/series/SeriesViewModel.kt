/*
 * Holds the state for a series screen that lists titles by update day, with one page of state per
 * day in a single StateFlow. Switching day, resuming, refreshing or clearing an error all go
 * through loadTitles. loadTitles marks the selected page, then fetches that day's titles and the
 * free-badge flag in a coroutine and writes the result back onto the same page. Title taps are
 * sent to the view as one-off navigation events over LiveData and are also reported to the
 * tracker. Members of TopSeriesDelegate are forwarded to the injected delegate.
 */
package jp.co.obnoto.mangapark.ui.top.series

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.UpdateDay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import lb.TrackingEvent
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import ni.TopSeriesDelegate
import storeusecase.TitleIndexByUpdateDayUseCase
import storeusecase.VisibleFreeBadgeUseCase
import si.PageUiState
import si.SeriesUiState
import si.TitleListState
import si.UpdateDayDialog
import si.updatePage
import ub.toUpdateDays
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.getOrNull

class SeriesViewModel(
    private val delegate: TopSeriesDelegate,
    private val getTitleIndexByUpdateDayUseCase: TitleIndexByUpdateDayUseCase,
    private val getVisibleFreeBadgeUseCase: VisibleFreeBadgeUseCase,
    private val tracker2: Tracker,
) : ViewModel(), DefaultLifecycleObserver, TopSeriesDelegate by delegate {
    // One page per update day, each starting from its default state
    private val uiState = MutableStateFlow(
        SeriesUiState(
            pages = UpdateDay.ALL
                .toUpdateDays()
                .map { PageUiState(updateDay = it) },
        ),
    )
    /**
     * Read-only view of uiState, so only this class can change it.
     */
    private val uiStateFlow = uiState.asStateFlow()
    /**
     * Set through .value, so title clicks must arrive on the main thread, as LiveData requires.
     */
    private val mutableLiveData = MutableLiveData<SpecialEvent>()
    private val liveData = mutableLiveData

    private fun getUpdateDay(): UpdateDay? = uiState.value.updateDay

    /**
     * refresh = true marks the page Loading; otherwise it is reset to Idle, with its old titles
     * kept until the result arrives.
     */
    private fun loadTitles(refresh: Boolean = false) {
        uiState.update {
            it.copy(
                pages = it.pages.updatePage(getUpdateDay()) { pageUiState ->
                    pageUiState.copy(
                        loadStatus = if (refresh) LoadStatus.Loading else LoadStatus.Idle,
                    )
                },
            )
        }

        val updateDay = getUpdateDay()
        // Earlier launches are not cancelled, so if two loads for the same day overlap, the one
        // that finishes last sets the page.
        viewModelScope.launch {
            // The day is captured when the load starts, so a day change while a load is in
            // flight leaves this result on the page it was requested for.
            when (val result = getTitleIndexByUpdateDayUseCase.execute(updateDay)) {
                is ApiResult.Success -> {
                    // A badge lookup that gives no value counts as false; it only runs after the
                    // titles load successfully.
                    val visibleFreeBadge = getVisibleFreeBadgeUseCase.execute().getOrNull() ?: false
                    uiState.update {
                        it.copy(
                            pages = it.pages.updatePage(updateDay) { pageUiState ->
                                pageUiState.copy(
                                    loadStatus = LoadStatus.Loaded,
                                    titles = result.value,
                                )
                            },
                            visibleFreeBadge = visibleFreeBadge,
                        )
                    }
                }

                is ApiResult.Failure -> {
                    // On failure the page still becomes Loaded, and keeps any titles from an
                    // earlier success alongside the error.
                    uiState.update {
                        it.copy(
                            pages = it.pages.updatePage(updateDay) { pageUiState ->
                                pageUiState.copy(
                                    loadStatus = LoadStatus.Loaded,
                                    error = result.exception,
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Acts on whichever day is selected when the retry state is clicked, which may differ from the
     * day that showError ran for.
     */
    private fun resetPageState() {
        uiState.update {
            it.copy(
                pages = it.pages.updatePage(getUpdateDay()) { pageUiState -> pageUiState.copy(retryState = null) },
            )
        }
    }

    fun showUpdateDayDialog(updateDay: UpdateDay) {
        uiState.update {
            it.copy(
                // The dialog clears itself from the state when dismissed
                updateDayDialog = UpdateDayDialog(updateDay = updateDay) {
                    uiState.update { state -> state.copy(updateDayDialog = null) }
                },
            )
        }
    }

    fun getLiveData(): LiveData<SpecialEvent> = liveData

    fun getUiStateFlow(): StateFlow<SeriesUiState> = uiStateFlow

    /**
     * The error is cleared before the reload, so the reload starts from Idle rather than showing
     * the error again.
     */
    fun clearError() {
        uiState.update {
            it.copy(
                pages = it.pages.updatePage(getUpdateDay()) { pageUiState -> pageUiState.copy(error = null) },
            )
        }
        loadTitles()
    }

    /**
     * Genres other than MANGA, LAB and NOVEL send no navigation event, but the click is still
     * tracked.
     */
    fun onTitleClicked(titleGenre: TitleGenre, titleId: Int, visibleFreeBadge: Boolean) {
        when (titleGenre) {
            TitleGenre.MANGA -> mutableLiveData.value = SpecialEvent(TitleDestination.Manga(titleId))
            TitleGenre.LAB -> mutableLiveData.value = SpecialEvent(TitleDestination.Lab(titleId))
            TitleGenre.NOVEL -> mutableLiveData.value = SpecialEvent(TitleDestination.Novel(titleId))
            else -> {}
        }
        tracker2.track(TrackingEvent.TitleClicked(titleId = titleId, hasFreeBadge = visibleFreeBadge))
    }

    fun onScreenResumed() {
        loadTitles()
        tracker2.log(AnalyticsEvent.ScreenResumed)
    }

    fun changeUpdateDay(updateDay: UpdateDay) {
        // Choosing the day that is already selected does nothing, so there is no reload.
        if (updateDay == getUpdateDay()) return
        // The day must be stored before loadTitles runs, because loadTitles reads the selected day
        // from the state.
        uiState.update {
            it.copy(updateDay = updateDay)
        }
        loadTitles()
    }

    fun refresh() {
        loadTitles(refresh = true)
    }

    /**
     * Only the selected page gets a retry state. Its onClick clears the retry state through
     * resetPageState.
     */
    fun showError() {
        uiState.update {
            it.copy(
                pages = it.pages.updatePage(getUpdateDay()) { pageUiState ->
                    // Clicking the retry state resets it on the current page
                    pageUiState.copy(retryState = TitleListState(isEnabled = true, onClick = { resetPageState() }))
                },
            )
        }
    }
}
