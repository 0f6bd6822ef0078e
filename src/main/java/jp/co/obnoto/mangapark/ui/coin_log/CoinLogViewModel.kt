/*
 * Loads the coin log list through the use case into a StateFlow-held state and sends one-shot
 * error events over LiveData. Constructing the model starts a fetch, and refresh repeats it,
 * optionally marking the state Loading first.
 */
package jp.co.obnoto.mangapark.ui.coin_log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coinlog.GetCoinLogListUseCase
import common.LoadStatus
import common.SpecialEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CoinLogViewModel(
    private val getCoinLogListUseCase: GetCoinLogListUseCase,
) : ViewModel(), DefaultLifecycleObserver {

    private val mutableState = MutableStateFlow(TitleListState())
    val state = mutableState.asStateFlow()

    private val mutableLiveData = MutableLiveData<SpecialEvent<CoinLogEvent>>()
    val liveData: LiveData<SpecialEvent<CoinLogEvent>> = mutableLiveData

    init {
        fetchCoinLogs()
    }

    /**
     * The status is set before the coroutine starts, so observers see Loading or Idle until the
     * coroutine writes Loaded together with the result.
     */
    private fun fetchCoinLogs(showLoading: Boolean = false) {
        mutableState.update { current ->
            current.copy(
                loadStatus = if (showLoading) LoadStatus.Loading else LoadStatus.Idle
            )
        }
        viewModelScope.launch {
            mutableState.update { current ->
                current.copy(
                    loadStatus = LoadStatus.Loaded,
                    result = getCoinLogListUseCase.execute()
                )
            }
        }
    }

    fun refresh(showLoading: Boolean = false) {
        fetchCoinLogs(showLoading)
    }

    fun postError() {
        // postValue can be called from any thread, and the event is delivered to observers on the
        // main thread.
        mutableLiveData.postValue(SpecialEvent(CoinLogEvent.Error))
    }
}
