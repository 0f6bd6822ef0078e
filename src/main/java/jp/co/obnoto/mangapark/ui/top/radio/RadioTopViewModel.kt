/*
 * Fetches the radio top index through a use case and exposes it as LiveData, along with loading
 * state and the last error. Click handlers turn list taps into TopDelegateAction dispatches
 * through the delegated TopViewModelDelegate. Loading starts once at construction, and refresh
 * runs the same load again. Each load posts a start state, then either the data or the error, then
 * Done.
 */
package jp.co.obnoto.mangapark.ui.top.radio

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.InitialChar
import jp.co.obnoto.mangapark.data.model.RadioIndex
import jp.co.obnoto.mangapark.data.model.response.radio.RadioIndexResponse
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.domain.usecase.radio.GetRadioIndexResponseUseCase
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.ui.top.TopTab
import jp.co.obnoto.mangapark.ui.top.TopViewModelDelegate
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class RadioTopViewModel(
    private val topViewModelDelegate: TopViewModelDelegate,
    private val getRadioIndexResponseUseCase: GetRadioIndexResponseUseCase
) : ViewModel(), LifecycleObserver,
    TopViewModelDelegate by topViewModelDelegate {

    /**
     * Holds LoadingStarted or Refreshing while a fetch runs, and Done once it ends, whether it
     * succeeded or failed.
     */
    private val mutableLoadState: MutableLiveData<LoadingState> = MutableLiveData()
    val loadState: LiveData<LoadingState> = mutableLoadState

    /**
     * Holds the error from the latest failed load. A successful load posts null here, clearing it.
     */
    private val mutableRadioEvent: MutableLiveData<ApiError> = MutableLiveData()
    val radioEvent: LiveData<ApiError> = mutableRadioEvent

    /**
     * Posted null on failure, so a stale index does not outlive a failed reload.
     */
    private val mutableRadioIndex: MutableLiveData<RadioIndexResponse> = MutableLiveData()
    val radioIndexLiveData: LiveData<RadioIndexResponse> = mutableRadioIndex

    /**
     * The first fetch begins at construction, before any view observes the LiveData.
     */
    init {
        loadRadioIndex()
    }

    /**
     * The flag only chooses Refreshing over LoadingStarted as the posted start state.
     */
    fun refresh(isPullToRefresh: Boolean = false) {
        loadRadioIndex(isPullToRefresh)
    }

    fun onRadioClick(radioIndex: RadioIndex) {
        dispatchAction(TopDelegateAction.OpenRadioAction(radioIndex.id, radioIndex.genre))
    }

    fun onEventClick(event: Event) {
        // UPDATE_DAY and ZENKAN events switch to a top tab instead of opening the event. Every
        // other type opens the event itself.
        when (event.eventType) {
            EventType.UPDATE_DAY -> {
                // Hands the event's update day to the delegate before switching to the series
                // manga tab.
                onUpdateDay(event.updateDay)
                dispatchAction(TopDelegateAction.OpenTopTab(TopTab.SERIES_MANGA))
            }
            EventType.ZENKAN -> {
                dispatchAction(TopDelegateAction.OpenTopTab(TopTab.ZENWA))
            }
            else -> {
                dispatchAction(TopDelegateAction.OpenEventAction(event))
            }
        }
    }

    private fun loadRadioIndex(isPullToRefresh: Boolean = false) {
        mutableLoadState.postValue(
            if (isPullToRefresh) LoadingState.Refreshing else LoadingState.LoadingStarted
        )
        viewModelScope.launch {
            // Both branches post the index and the error together, so after a load exactly one of
            // them holds a value.
            when (val result = getRadioIndexResponseUseCase.execute()) {
                is Result.Success -> {
                    mutableRadioIndex.postValue(result.value)
                    mutableRadioEvent.postValue(null)
                }
                is Result.Failure -> {
                    mutableRadioIndex.postValue(null)
                    mutableRadioEvent.postValue(result.error)
                }
            }
            // Runs after either branch, so observers always leave the loading state.
            mutableLoadState.postValue(LoadingState.Done)
        }
    }

    /**
     * Forwards the chosen initial character unchanged, as a SeiyuInitialAction.
     */
    fun onSeiyuInitialClick(initialChar: InitialChar) {
        dispatchAction(TopDelegateAction.SeiyuInitialAction(initialChar))
    }
}
