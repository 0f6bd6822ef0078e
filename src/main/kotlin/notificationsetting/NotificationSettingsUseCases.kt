/*
 * Thin use cases that pass straight through to AccountRepository to read and save notification
 * settings.
 */
package notificationsetting

import jp.co.obnoto.mangapark.data.repository.AccountRepository
import jp.co.obnoto.mangapark.model.view.notification_settings.NotificationSetting
import jp.co.obnoto.mangapark.model.view.notification_settings.NotificationSettings

/** The reader's notification settings as the server keeps them. */
class GetNotificationSettingsUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke() = repository.getNotificationSettings()
}

/** Saves the whole list with [setting] changed in it, or the list as it stands (the shell's re-register). */
class RegisterNotificationSettingsUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke(settings: NotificationSettings) = repository.registerNotificationSettings(settings)

    /**
     * Only settings reaches the repository, so setting's change must already be placed inside
     * settings.
     */
    suspend operator fun invoke(setting: NotificationSetting, settings: NotificationSettings) =
        repository.registerNotificationSettings(settings)
}
