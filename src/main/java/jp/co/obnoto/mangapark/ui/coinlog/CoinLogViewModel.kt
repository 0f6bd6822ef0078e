/*
 * Loads the coin log list through a suspending use case in viewModelScope, once at construction
 * and again on each refresh, and posts the outcome to LiveData. Loading state goes to
 * LoadingStarted for interactive refreshes or IdleState otherwise, then to Done once the result is
 * in. Success posts the list and clears the error to null; failure posts a null list and the
 * ApiError, so after a load at most one of the two is non-null.
 */
package jp.co.obnoto.mangapark.ui.coinlog

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.core.common.Event
import jp.co.obnoto.mangapark.core.common.Result
import coinlog.GetCoinLogListUseCase
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.CoinLog
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

/**
 * @property errors エラー
 */
class CoinLogViewModel(
    private val getCoinLogListUseCase: GetCoinLogListUseCase
) : ViewModel(), LifecycleObserver {

    private val loadingStatus = MutableLiveData<LoadingState>()
    val loadingStatusData: LiveData<LoadingState> get() = loadingStatus

    private val coinLogEvent = MutableLiveData<Event<CoinLogEvent>>()
    val coinLogEvents: LiveData<Event<CoinLogEvent>> get() = coinLogEvent

    private val error = MutableLiveData<ApiError?>()
    val errors: LiveData<ApiError?> get() = error

    private val coinLogs = MutableLiveData<List<CoinLog>>()
    val coinLogList: LiveData<List<CoinLog>> get() = coinLogs

    init {
        loadCoinLog()
    }

    /**
     * Posts a Clear event wrapped in Event and leaves the coin log list unchanged.
     */
    fun clearCoinLogEvent() {
        coinLogEvent.postValue(Event(CoinLogEvent.Clear))
    }

    fun refresh(isInteractive: Boolean = false) {
        loadCoinLog(isInteractive)
    }

    private fun loadCoinLog(isInteractive: Boolean = false) {
        loadingStatus.postValue(if (isInteractive) LoadingState.LoadingStarted else LoadingState.IdleState)
        // postValue is used throughout so each update is queued to the main thread whatever thread
        // the coroutine resumes on.
        viewModelScope.launch {
            when (val result = getCoinLogListUseCase.execute()) {
                is Result.Success -> {
                    coinLogs.postValue(result.value.coinLogs)
                    error.postValue(null)
                }
                is Result.Failure -> {
                    coinLogs.postValue(null)
                    error.postValue(result.error)
                }
            }
            loadingStatus.postValue(LoadingState.Done)
        }
    }
}
