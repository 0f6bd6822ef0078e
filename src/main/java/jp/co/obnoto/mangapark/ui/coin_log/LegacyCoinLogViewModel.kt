/*
 * Loads the coin log list into LiveData, keeping the load status and the ApiResult in separate
 * fields, and starts loading as soon as the model is constructed.
 */
package jp.co.obnoto.mangapark.ui.coin_log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import coinlog.GetCoinLogListUseCase
import common.LoadStatus
import entity.CoinLog
import kotlinx.coroutines.launch

class LegacyCoinLogViewModel(
    private val getCoinLogListUseCase: GetCoinLogListUseCase
) : ViewModel(), DefaultLifecycleObserver {

    private val mutableLoadState = MutableLiveData<LoadStatus>()
    val loadState: LiveData<LoadStatus> = mutableLoadState

    private val mutableCoinLogs = MutableLiveData<ApiResult<List<CoinLog>>>()
    val coinLogs: LiveData<ApiResult<List<CoinLog>>> = mutableCoinLogs

    private val mutableCoinLogSummary = MutableLiveData<Any>()
    private val coinLogSummary: LiveData<Any> = mutableCoinLogSummary

    init {
        loadCoinLogs()
    }

    private fun loadCoinLogs(showLoading: Boolean = false) {
        mutableLoadState.postValue(if (showLoading) LoadStatus.Loading else LoadStatus.Idle)
        // viewModelScope runs on the main dispatcher, so the result is assigned directly with
        // value. The Loaded status is posted afterwards and reaches observers after the list.
        viewModelScope.launch {

            // コインログを取得
            mutableCoinLogs.value = getCoinLogListUseCase.execute()
            mutableLoadState.postValue(LoadStatus.Loaded)
        }
    }
}
