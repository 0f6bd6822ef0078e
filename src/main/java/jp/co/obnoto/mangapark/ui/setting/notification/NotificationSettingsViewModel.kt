/*
 * Loads the user's notification settings into a StateFlow and saves changes to one setting at a
 * time through the register use case. A change is first turned into a stored flag by
 * withAcceptance. It is then merged into the current list by withUpdatedSetting and sent with the
 * full list by saveSetting. The state gets the new list only after the save succeeds. Load
 * failures land in the state's error field, while save failures go out as a ShowError event
 * through LiveData. Loading is started by retry and onScreenClosed.
 */
package jp.co.obnoto.mangapark.ui.setting.notification

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.model.view.notification_settings.NotificationSetting
import jp.co.obnoto.mangapark.model.view.notification_settings.NotificationSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import notificationsetting.GetNotificationSettingsUseCase
import notificationsetting.RegisterNotificationSettingsUseCase
import notificationstate.NotificationSettingsUiState
import tracking.AnalyticsEvent
import tracking.Tracker
import tracking.track
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent

class NotificationSettingsViewModel(
    private val getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
    private val registerNotificationSettingsUseCase: RegisterNotificationSettingsUseCase,
    private val tracker2: Tracker
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(
        NotificationSettingsUiState()
    )
    val uiState = mutableUiState.asStateFlow()

    private val mutableEvents = MutableLiveData<SpecialEvent<NotificationSettingsEvent>>()
    val events: LiveData<SpecialEvent<NotificationSettingsEvent>> get() = mutableEvents

    /**
     * Status goes to Idle before the fetch and to Loaded after it, whether it succeeds or fails.
     * On success only settings is replaced, so an earlier error stays unless retry cleared it.
     */
    private fun loadSettings() {
        mutableUiState.update { currentState ->
            currentState.copy(loadStatus = LoadStatus.Idle)
        }
        viewModelScope.launch {
            val response = getNotificationSettingsUseCase()
            when (response) {
                is ApiResult.Success -> {
                    mutableUiState.update { currentState ->
                        currentState.copy(
                            loadStatus = LoadStatus.Loaded,
                            settings = response.value.settings
                        )
                    }
                }
                is ApiResult.Failure -> {
                    mutableUiState.update { currentState ->
                        currentState.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = response.value
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null when no settings have been loaded, which makes onSettingChanged do nothing.
     */
    private fun NotificationSettingsUiState.withUpdatedSetting(setting: NotificationSetting): NotificationSettings? {
        val newSettings = settings?.map {
            if (it.type == setting.type) {
                // フラグのみ更新するのでdisplay_typeは上書きしない
                it.copy(
                    userProperty = setting.userProperty
                )
            } else it
        } ?: return null
        return NotificationSettings(newSettings)
    }

    /**
     * Example: with accepted = true, an ACCEPT setting stores true, and a setting of any other
     * display type stores false.
     */
    private fun NotificationSetting.withAcceptance(accepted: Boolean): NotificationSetting {
        // Display types other than ACCEPT store the inverted flag
        return when (displayType) {
            NotificationSetting.DisplayType.ACCEPT -> {
                copy(
                    userProperty = userProperty.copy(
                        accepted = accepted
                    )
                )
            }
            else -> {
                copy(
                    userProperty = userProperty.copy(
                        accepted = !accepted
                    )
                )
            }
        }
    }

    /**
     * The new list is written to the state only on success. On failure the state keeps the
     * settings it had before the change, and the error code goes out as a ShowError event.
     */
    private fun saveSetting(setting: NotificationSetting, settings: NotificationSettings) {
        mutableUiState.update { currentState ->
            currentState.copy(loadStatus = LoadStatus.Idle)
        }
        viewModelScope.launch {
            val registered = registerNotificationSettingsUseCase(setting, settings)
            when (registered) {
                is ApiResult.Success -> {
                    mutableUiState.update { currentState ->
                        currentState.copy(
                            loadStatus = LoadStatus.Loaded,
                            settings = settings.settings
                        )
                    }
                }
                is ApiResult.Failure -> {
                    mutableUiState.update { currentState ->
                        currentState.copy(
                            loadStatus = LoadStatus.Loaded
                        )
                    }
                    // viewModelScope runs on the main dispatcher, so setting LiveData.value here
                    // is allowed.
                    mutableEvents.value = SpecialEvent(NotificationSettingsEvent.ShowError(registered.value.code))
                }
            }
        }
    }

    /**
     * Clears the load error so it is not shown while the settings load again.
     */
    fun retry() {
        mutableUiState.update { currentState ->
            currentState.copy(error = null)
        }
        loadSettings()
    }

    fun onScreenClosed() {
        loadSettings()
        tracker2.track(AnalyticsEvent.ScreenClosed)
    }

    /**
     * Posts a Close event to observers of events.
     */
    fun clearEvent() {
        mutableEvents.value = SpecialEvent(NotificationSettingsEvent.Close)
    }

    /**
     * The flag is converted for the setting's display type first. The converted setting is then
     * both merged into the list and passed on its own to saveSetting.
     */
    fun onSettingChanged(setting: NotificationSetting, accepted: Boolean) {
        val updatedSetting = setting.withAcceptance(accepted)
        uiState.value.withUpdatedSetting(updatedSetting)?.let {
            saveSetting(updatedSetting, it)
        }
    }
}
