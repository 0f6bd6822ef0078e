/*
 * Keeps the push-notification switch state in a StateFlow that starts as false and changes only
 * through setEnabled. One-off Enabled or Disabled messages go out as SpecialEvent values on
 * LiveData. The message methods assign value directly, so they must be called on the main thread.
 */
package jp.co.obnoto.mangapark.ui.setting.push_notification_settings

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import jp.co.obnoto.mangapark.core.common.SpecialEvent

class PushNotificationSettingsViewModel : ViewModel(), DefaultLifecycleObserver {
    private val enabledState = MutableStateFlow(false)
    val enabledStateFlow = enabledState.asStateFlow()

    private val messageEvent = MutableLiveData<SpecialEvent<PushMessage>>()
    val messages: LiveData<SpecialEvent<PushMessage>> = messageEvent

    fun showEnabledMessage() {
        messageEvent.value = SpecialEvent(PushMessage.Enabled)
    }

    fun setEnabled(enabled: Boolean) {
        enabledState.value = enabled
    }

    fun showDisabledMessage() {
        messageEvent.value = SpecialEvent(PushMessage.Disabled)
    }
}
