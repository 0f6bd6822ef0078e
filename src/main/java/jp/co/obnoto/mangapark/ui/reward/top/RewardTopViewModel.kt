/*
 * Loads the reward top data and turns taps into one-shot navigation events for the screen to
 * observe. refresh fetches the top data through GetRewardTopUseCase. setRewardId fetches a single
 * reward through GetRewardUseCase and, on success, emits navigation to its detail. Both post
 * IdleState before the coroutine starts and Done when it ends, and reward holds the last ApiError,
 * or null after a successful top load.
 */
package jp.co.obnoto.mangapark.ui.reward.top

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.RewardItem
import jp.co.obnoto.mangapark.data.model.view.RewardTopData
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.domain.usecase.reward.GetRewardTopUseCase
import jp.co.obnoto.mangapark.domain.usecase.reward.GetRewardUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class RewardTopViewModel(
    private val getRewardTopUseCase: GetRewardTopUseCase,
    private val getRewardUseCase: GetRewardUseCase
) : ViewModel(), LifecycleObserver {

    val navigation: LiveData<Event<Navigation>> get() = navigationSource
    private val navigationSource = MutableLiveData<Event<Navigation>>()

    val reward: LiveData<ApiError> get() = rewardSource
    private val rewardSource = MutableLiveData<ApiError>()

    val rewardTop: LiveData<RewardTopData> get() = rewardTopSource
    private val rewardTopSource = MutableLiveData<RewardTopData>()

    val loadingState: LiveData<LoadingState> get() = loadingStateSource
    private val loadingStateSource = MutableLiveData<LoadingState>()

    /**
     * On success it publishes the data and clears any earlier error. On failure it keeps the
     * previous rewardTop and posts only the error. Done is posted in both cases.
     */
    private fun listenForRewardTop() {
        loadingStateSource.postValue(LoadingState.IdleState)

        viewModelScope.launch {
            when (val result = getRewardTopUseCase.execute()) {
                is Result.Success<RewardTopData> -> {
                    rewardTopSource.postValue(result.data)
                    rewardSource.postValue(null)
                }
                is Result.Failure -> {
                    rewardSource.postValue(result.error)
                }
            }
            loadingStateSource.postValue(LoadingState.Done)
        }
    }


    fun navigateBack() {
        navigationSource.value = Event(Navigation.Back)
    }

    fun openRewardWebView() {
        navigationSource.value = Event(Navigation.WebView("https://comic-reader.example/webview/reward"))
    }

    fun refresh() {
        listenForRewardTop()
    }

    /**
     * Navigates straight to the detail with the tapped item, with no fetch.
     */
    fun selectReward(rewardItem: RewardItem) {
        navigationSource.value = Event(Navigation.RewardDetail(rewardItem))
    }

    fun setRewardId(rewardId: Int) {
        loadingStateSource.postValue(LoadingState.IdleState)

        viewModelScope.launch {
            when (val result = getRewardUseCase.execute(rewardId)) {
                is Result.Success<RewardItem> -> {
                    // This is set directly while the other sources are posted. It stays on the
                    // main thread because viewModelScope resumes on the main dispatcher after
                    // execute.
                    navigationSource.value = Event(Navigation.RewardDetail(result.data))
                }
                // A failed lookup only clears the loading state.
                is Result.Failure -> {
                }
            }
            loadingStateSource.postValue(LoadingState.Done)
        }
    }
}
