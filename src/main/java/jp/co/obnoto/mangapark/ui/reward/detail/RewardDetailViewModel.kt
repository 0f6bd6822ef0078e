/*
 * Holds the reward chosen for the detail screen and turns user actions into one-shot navigation
 * events for the screen to observe. selectReward must run before openRewardDetail, which otherwise
 * does nothing because rewardItem is still empty.
 */
package jp.co.obnoto.mangapark.ui.reward.detail

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.RewardItem
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event
import jp.co.obnoto.mangapark.view.common.LoadingState

class RewardDetailViewModel : ViewModel(), LifecycleObserver {

    val navigation: LiveData<Event<Navigation>> get() = navigationSource
    private val navigationSource = MutableLiveData<Event<Navigation>>()

    private val rewardDetailSource = MutableLiveData<ApiError>()

    val rewardItem: LiveData<RewardItem> get() = rewardItemSource
    private val rewardItemSource = MutableLiveData<RewardItem>()

    private val loadingStateSource = MutableLiveData<LoadingState>()

    /**
     * Emits a RewardDetail event carrying the stored reward's destination. The value is set
     * directly rather than posted, so it must be called on the main thread.
     */
    fun openRewardDetail() {
        rewardItem.value?.let {
            navigationSource.value = Event(Navigation.RewardDetail(it.destination))
        }
    }

    fun navigateBack() {
        navigationSource.value = Event(Navigation.Back)
    }

    fun selectReward(rewardItem: RewardItem) {
        rewardItemSource.value = rewardItem
    }
}
