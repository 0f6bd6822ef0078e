/*
 * Backs the radio drama detail screen for the title id read from saved state at construction. The
 * private loader fetches the drama on viewModelScope and folds the result or error into a
 * RadioDetailState flow. Chapter taps, play and preview requests and the SNS link are posted as
 * SpecialEvent values to a LiveData. Loads start only through resetState, stopLoading or
 * reloadDrama.
 */
package jp.co.obnoto.mangapark.ui.radio.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import eh.RadioDetailState

import jp.co.obnoto.mangapark.model.Chapter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import lb.AnalyticsEvent
import lb.Tracker

import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent

import qd.ChapterAccessType


import jp.co.obnoto.mangapark.core.common.ApiResult

class RadioDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val getDramaUseCase: GetDramaUseCase,
    private val analyticsTracker: Tracker,
) : ViewModel() {
    private val _uiState = MutableStateFlow(RadioDetailState())
    val uiState: StateFlow<RadioDetailState> = _uiState.asStateFlow()
    private val _events = MutableLiveData<SpecialEvent>()
    val events: LiveData<SpecialEvent> = _events
    /**
     * checkNotNull throws IllegalStateException during construction if "key_title_id" is absent,
     * so the screen must be opened with this key.
     */
    private val titleId = checkNotNull(savedStateHandle.get<Int>("key_title_id"))
    private fun loadDrama(refreshing: Boolean = false) {
        // Only reloadDrama sets Loading; the other reloads reset the status to Idle.
        _uiState.update {
            it.copy(
                loadStatus = if (refreshing) LoadStatus.Loading else LoadStatus.Idle,
            )
        }
        viewModelScope.launch {
            getDramaUseCase.execute(titleId).also {
                when (it) {
                    is ApiResult.ApiResultSuccess -> {
                        _uiState.update { state ->
                            state.copy(
                                loadStatus = LoadStatus.Loaded,
                                episodeInfo = it.value,
                            )
                        }
                        // Skipped for reloadDrama, so a refresh does not count as a play, while
                        // successful loads from resetState or stopLoading are tracked.
                        if (!refreshing) {
                            analyticsTracker.track(AnalyticsEvent.PlayRadio(titleId, it.value.detail.id))
                        }
                    }

                    is ApiResult.ApiResultFailure -> {
                        _uiState.update { state ->
                            state.copy(
                                loadStatus = LoadStatus.Loaded,
                                apiError = it.error,
                            )
                        }
                    }
                }
            }
        }
    }

    private fun postEvent(chapterId: Int, underConfirmation: Boolean, isFreePreview: Boolean) {
        // postValue hands the event to the main thread, so callers may run off it. If several
        // events are posted before dispatch, only the last reaches observers.
        _events.postValue(
            SpecialEvent(
                RadioDetailEvent.PlayChapter(
                    chapterId, underConfirmation, isFreePreview
                )
            )
        )
    }

    fun onChapterClicked(chapter: Chapter) {
        // Taps are ignored until a drama has loaded, because the drama id comes from episodeInfo.
        val info = uiState.value.episodeInfo ?: return
        // `== false` holds only when isPurchased is exactly false. A non-FREE, unpurchased chapter
        // yields a ChapterClicked event; a FREE chapter yields PlayChapter(chapterId, true,
        // false).
        val underConfirmation =
            chapter.accessType != ChapterAccessType.FREE && chapter.isPurchased == false
        if (underConfirmation) {
            _events.postValue(
                SpecialEvent(
                    RadioDetailEvent.ChapterClicked(
                        chapter,
                        underConfirmation,
                        info.dramaId,
                    )
                )
            )
        } else {
            postEvent(
                chapterId = chapter.chapterId,
                underConfirmation = true,
                isFreePreview = false,
            )
        }
    }

    fun onChapterPlayRequested(chapterId: Int) {
        postEvent(
            chapterId = chapterId,
            underConfirmation = false,
            isFreePreview = true,
        )
    }

    fun onChapterPreview(chapterId: Int) {
        postEvent(
            chapterId = chapterId,
            underConfirmation = false,
            isFreePreview = false,
        )
    }

    fun resetState() {
        _uiState.update {
            it.copy(
                apiError = null,
            )
        }
        loadDrama()
    }

    fun onSnsClicked() {
        (uiState.value.episodeInfo?.detail?.sns)?.also {
            // Nothing is posted when episodeInfo, its detail or sns is null.
            _events.postValue(SpecialEvent(RadioDetailEvent.OpenSns(it)))
        }
    }

    fun stopLoading() {
        loadDrama()
    }

    fun reloadDrama() {
        loadDrama(refreshing = true)
    }

    companion object
}
