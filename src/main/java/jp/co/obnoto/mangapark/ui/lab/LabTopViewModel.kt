/*
 * Drives the lab screen through two channels: a StateFlow with load status, title list and error,
 * and a LiveData of one-shot navigation events wrapped in SpecialEvent. setLoading sets a Loading
 * or Idle status and then launches a fetch of the lab index, which ends in Loaded with either the
 * data or the exception. The open methods, openHome and resetEvent only post events; reset clears
 * the error and then fetches again.
 */
package jp.co.obnoto.mangapark.ui.lab

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import oj.GetLabIndexUseCase
import uf.LabTopState
import jp.co.obnoto.mangapark.core.common.ApiResult

class LabTopViewModel(
    private val getLabIndexUseCase: GetLabIndexUseCase,
    private val tracker2: Tracker
) : ViewModel() {
    private val mutableState = MutableStateFlow(LabTopState())
    val state = mutableState.asStateFlow()

    private val mutableEvent = MutableLiveData<SpecialEvent<LabEvent>>()
    val event = mutableEvent as LiveData<SpecialEvent<LabEvent>>

    /**
     * Every call starts a new fetch whatever the flag is. The flag only picks the status shown
     * while the fetch runs, so stopLoading also sends a request, shown as Idle until it finishes.
     */
    private fun setLoading(loading: Boolean = false) {
        mutableState.update {
            it.copy(
                loadStatus = if (loading) LoadStatus.Loading else LoadStatus.Idle
            )
        }
        viewModelScope.launch {
            when (val result = getLabIndexUseCase()) {
                is ApiResult.ApiResultSuccess -> {
                    // Because copy changes only the named fields, a success keeps any earlier
                    // error and a failure keeps the earlier titleList.
                    mutableState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            titleList = result.data
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    mutableState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.exception
                        )
                    }
                }
            }
        }
    }

    fun openUrl(url: String) {
        mutableEvent.value = SpecialEvent(LabEvent.OpenUrl(url))
    }

    fun openPage(page: Int) {
        mutableEvent.value = SpecialEvent(LabEvent.OpenPage(page))
    }

    fun openItem(item: Int) {
        mutableEvent.value = SpecialEvent(LabEvent.OpenItem(item))
    }

    fun resetEvent() {
        mutableEvent.value = SpecialEvent(LabEvent.Reset)
    }

    fun openHome() {
        mutableEvent.value = SpecialEvent(LabEvent.Home)
    }

    fun reset() {
        // The success branch never touches error, so the error is cleared here before the refetch
        // to avoid leaving a stale error after a success.
        mutableState.update { it.copy(error = null) }
        setLoading(false)
    }

    fun startLoading() = setLoading(true)
    fun stopLoading() = setLoading(false)
    fun trackEvent() {
        tracker2.track(AnalyticsEvent.Lab)
    }
}
