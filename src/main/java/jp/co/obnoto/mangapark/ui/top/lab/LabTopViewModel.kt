/*
 * Backs the lab tab of the top screen. It loads the lab index when constructed and again on each
 * refresh, and exposes loading state, error and index as LiveData. User taps become
 * TopDelegateAction values passed to dispatch, which the delegate supplies through interface
 * delegation. Each load posts a starting state, runs the use case in viewModelScope, and posts
 * Done once the result is stored.
 */
package jp.co.obnoto.mangapark.ui.top.lab

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.response.lab.LabIndexResponse
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.domain.usecase.lab.GetLabIndexUseCase
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.ui.top.TopViewModelDelegate
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class LabTopViewModel(
    private val delegate: TopViewModelDelegate,
    private val labIndexUseCase: GetLabIndexUseCase
) : ViewModel(), LifecycleObserver, TopViewModelDelegate by delegate {

    private val mutableState = MutableLiveData<LoadingState>()
    val state: LiveData<LoadingState> = mutableState

    private val mutableError = MutableLiveData<ApiError?>()
    val error: LiveData<ApiError?> = mutableError

    private val mutableLabIndex = MutableLiveData<LabIndexResponse?>()
    val labIndex: LiveData<LabIndexResponse?> = mutableLabIndex

    init {
        // Runs with refreshing false, so the first load posts IdleState rather than
        // LoadingStarted.
        loadLabIndex(false)
    }

    fun openSearch() {
        dispatch(TopDelegateAction.ShowSearch)
    }

    fun openNotifications() {
        dispatch(TopDelegateAction.ShowNotifications)
    }

    fun openTitle(titleId: Int) {
        // Lab titles are always opened under TitleGenre.LAB, whatever the caller passes.
        val action = TopDelegateAction.OpenTitleGenre(TitleGenre.LAB, titleId)
        dispatch(action)
    }

    fun openLabSeries(labSeriesId: Int) {
        val action = TopDelegateAction.OpenLabSeries(labSeriesId)
        dispatch(action)
    }

    fun openUrl(url: String) {
        // The first constructor parameter keeps its default value.
        val action = TopDelegateAction.OpenUrl(url = url)
        dispatch(action)
    }

    fun refresh(refreshing: Boolean = false) {
        loadLabIndex(refreshing)
    }

    private fun loadLabIndex(refreshing: Boolean) {
        // Posted before the coroutine starts: only a call with true shows LoadingStarted, while
        // the initial load and refresh() with its default post IdleState.
        mutableState.postValue(if (refreshing) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            // Each branch posts both values, so a failed reload clears the previous index and a
            // successful one clears the previous error.
            when (val response = labIndexUseCase()) {
                is Result.Success -> {
                    mutableLabIndex.postValue(response.value)
                    mutableError.postValue(null)
                }

                is Result.Failure -> {
                    mutableLabIndex.postValue(null)
                    mutableError.postValue(response.error)
                }
            }

            // Posted after either result branch, so Done follows a load whether it succeeded or
            // failed.
            mutableState.postValue(LoadingState.Done)
        }
    }
}
