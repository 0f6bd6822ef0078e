/*
 * Turns tutorial button taps into one-shot Next, Skip and Finish commands, each wrapped in a
 * SpecialEvent and posted on command. As a lifecycle observer, it calls the coin use case in
 * viewModelScope on each onCreate and discards the result.
 */
package jp.co.obnoto.mangapark.ui.first_launch_tutorial

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coin.GetCoinUseCase
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.core.common.SpecialEvent

class FirstLaunchTutorialViewModel(
    private val getCoinUseCase: GetCoinUseCase,
) : ViewModel(), DefaultLifecycleObserver {

    private val _state = MutableLiveData<Any?>()
    val state: LiveData<Any?> = _state

    private val _command = MutableLiveData<SpecialEvent<TutorialCommand>>()
    val command: LiveData<SpecialEvent<TutorialCommand>> = _command

    fun onNextClicked() {
        _command.postValue(SpecialEvent(TutorialCommand.Next))
    }

    fun onSkipClicked() {
        _command.postValue(SpecialEvent(TutorialCommand.Skip))
    }

    fun onFinishClicked() {
        _command.postValue(SpecialEvent(TutorialCommand.Finish))
    }

    /**
     * The launch lives in viewModelScope, so it is cancelled if the view model is cleared before
     * the call finishes.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        viewModelScope.launch {
            getCoinUseCase()
        }
    }
}
