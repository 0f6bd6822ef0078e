/*
 * Screen state for notification settings. It starts Idle with no settings and no error, and a null
 * settings list means none has been set.
 */
package notificationstate

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.model.view.notification_settings.NotificationSetting
import jp.co.obnoto.mangapark.view.common.LoadingState

data class NotificationSettingsUiState(
    val loadStatus: LoadingState = LoadingState.Idle,
    val settings: List<NotificationSetting>? = null,
    val error: ApiError? = null
)
