/*
 * One-shot events from the notification settings: a save error with its code, or closing the
 * screen.
 */
package jp.co.obnoto.mangapark.ui.setting.notification

sealed class NotificationSettingsEvent {
    /** Saving failed with the API's error [code]. */
    data class ShowError(val code: Int) : NotificationSettingsEvent()
    object Close : NotificationSettingsEvent()
}
