/*
 * Loads the gravure index into a StateFlow of GravureTopState and sends one-shot navigation events
 * through LiveData. Every load goes through fetchIndex, which first sets a load status, then runs
 * the use case in viewModelScope and ends at Loaded with either the index or the error. loadIndex
 * shows Loading, while refresh and reload keep the status at Idle, and reload also clears the
 * previous error first. Back presses are reported to the tracker.
 */
package jp.co.obnoto.mangapark.ui.gravure

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kj.GetGravureIndexUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import pf.GravureTopState
import jp.co.obnoto.mangapark.core.common.ApiResult

class GravureTopViewModel(
    private val getGravureIndexUseCase: GetGravureIndexUseCase,
    private val tracker2: Tracker,
) : ViewModel() {

    private val mutableState: MutableStateFlow<GravureTopState> = MutableStateFlow(GravureTopState())
    val state: StateFlow<GravureTopState> = mutableState.asStateFlow()

    private val _events = MutableLiveData<SpecialEvent<GravureTopEvent>>()
    val events: LiveData<SpecialEvent<GravureTopEvent>> = _events

    /**
     * fromScratch picks the status shown while the call runs: true gives Loading, false gives
     * Idle.
     */
    private fun fetchIndex(fromScratch: Boolean) {
        mutableState.update {
            it.copy(
                loadStatus = if (fromScratch) {
                    LoadStatus.Loading
                } else {
                    LoadStatus.Idle
                },
            )
        }
        viewModelScope.launch {
            // Success leaves any earlier error in place and failure leaves the earlier index,
            // because copy changes only the named fields.
            when (val result = getGravureIndexUseCase()) {
                is ApiResult.ApiResultSuccess -> {
                    mutableState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            index = result.value,
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    mutableState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.value,
                        )
                    }
                }
            }
        }
    }

    fun openGravure(id: Int) {
        // Sets the value synchronously, so this must be called on the main thread.
        _events.value = SpecialEvent(GravureTopEvent.OpenGravure(id))
    }

    fun reload() {
        mutableState.update {
            it.copy(
                error = null,
            )
        }
        fetchIndex(false)
    }

    fun refresh() {
        fetchIndex(false)
    }

    fun onBackClicked() {
        tracker2.track(AnalyticsEvent.GravureTop)
    }

    fun loadIndex() {
        fetchIndex(true)
    }
}
