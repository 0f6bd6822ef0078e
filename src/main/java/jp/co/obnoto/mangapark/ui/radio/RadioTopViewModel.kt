/*
 * Drives the radio index screen. A RadioTopState flow carries the load status, the index data and
 * the last API error, while requests to open things go out as SpecialEvent-wrapped RadioTopEvent
 * values on a LiveData. Loading starts only through clearLoading, stopLoading or refresh, which
 * all call the same private loader that folds the use case result into the state on
 * viewModelScope. trackOpen reports the screen opening to the analytics tracker.
 */
package jp.co.obnoto.mangapark.ui.radio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ch.RadioTopState

import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.RadioIndexItem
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

import qd.KanaInitial


import jp.co.obnoto.mangapark.core.common.ApiResult

class RadioTopViewModel(
    private val getRadioIndexUseCase: GetRadioIndexUseCase,
    private val analyticsTracker: Tracker,
) : ViewModel() {
    private val _uiState = MutableStateFlow(RadioTopState())
    val uiState: StateFlow<RadioTopState> = _uiState.asStateFlow()
    private val navigation = MutableLiveData<SpecialEvent<RadioTopEvent>>()
    private val sideEffects = MutableLiveData<SpecialEvent<RadioTopEvent>>()
    private val _events = MutableLiveData<SpecialEvent<RadioTopEvent>>()
    val events: LiveData<SpecialEvent<RadioTopEvent>> = _events

    private fun loadRadioIndex(refreshing: Boolean = false) {
        // Only refresh passes refreshing, so only refresh calls mark the state as Loading; the
        // other reloads reset it to Idle.
        _uiState.update {
            it.copy(
                loadStatus = if (refreshing) LoadStatus.Loading else LoadStatus.Idle,
            )
        }
        viewModelScope.launch {
            getRadioIndexUseCase.execute().also {
                when (it) {
                    is ApiResult.ApiResultSuccess -> {
                        _uiState.update { state ->
                            state.copy(
                                loadStatus = LoadStatus.Loaded,
                                radioIndexData = it.value,
                                apiError = null,
                                )
                        }
                    }

                    is ApiResult.ApiResultFailure -> {
                        // Failure keeps any radioIndexData loaded earlier and only records the
                        // error beside it.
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

    fun showEvent(event: Event) {
        _events.value = SpecialEvent(RadioTopEvent.OpenEvent(event))
    }

    fun selectInitial(initial: KanaInitial) {
        _events.value = SpecialEvent(RadioTopEvent.SelectKana(initial))
    }

    fun onRadioIndexSelected(radioIndex: RadioIndexItem) {
        // Genres other than RADIO and VOICE_DRAMA emit no event.
        when (radioIndex.genre) {
            TitleGenre.RADIO -> _events.value =
                SpecialEvent(RadioTopEvent.OpenRadio(radioIndex.id))

            TitleGenre.VOICE_DRAMA -> _events.value =
                SpecialEvent(RadioTopEvent.OpenVoiceDrama(radioIndex.id))

            else -> Unit
        }
    }

    fun clearLoading() {
        // The error is cleared before the reload starts. stopLoading skips this step and keeps the
        // old error until a new result replaces it.
        _uiState.update {
            it.copy(
                apiError = null,
            )
        }
        loadRadioIndex()
    }

    fun stopLoading() {
        loadRadioIndex()
    }

    fun trackOpen() {
        analyticsTracker.track(
            AnalyticsEvent.RadioOpen
        )
    }

    fun refresh() {
        loadRadioIndex(refreshing = true)
    }
}
