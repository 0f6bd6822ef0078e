/*
 * Turns each of the three user responses to the push-notification appeal alert into one-shot
 * events. Only confirming also passes a true show flag to the use case before the same
 * Dismiss-then-Close pair is emitted.
 */
package jp.co.obnoto.mangapark.ui.push_notification_appeal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import usecase.SaveShowFlagForPushNotificationAppealAlertUseCase

import jp.co.obnoto.mangapark.core.common.SpecialEvent

class PushNotificationAppealViewModel(
    private val saveShowFlagUseCase: SaveShowFlagForPushNotificationAppealAlertUseCase,
) : ViewModel(), DefaultLifecycleObserver {
    private val mutableState = MutableLiveData<SpecialEvent<PushNotificationAppealEvent>>()
    val state: LiveData<SpecialEvent<PushNotificationAppealEvent>> = mutableState

    // region Actions
    fun onConfirm() {
        // The flag is stored before any event goes out; the other two actions leave it untouched.
        saveShowFlagUseCase.execute(true)
        emitStates()
    }

    fun onRemindLater() {
        emitStates()
    }

    fun onDismissAlert() {
        emitStates()
    }
    // endregion Actions

    // region Internal
    private fun emitStates() {
        // Each assignment dispatches at once to active observers, so they get Dismiss and then
        // Close, while an observer that is inactive at that moment only receives the latest value,
        // Close. Must run on the main thread.
        mutableState.value = SpecialEvent(PushNotificationAppealEvent.Dismiss)
        mutableState.value = SpecialEvent(PushNotificationAppealEvent.Close)
    }
    // endregion Internal
}
