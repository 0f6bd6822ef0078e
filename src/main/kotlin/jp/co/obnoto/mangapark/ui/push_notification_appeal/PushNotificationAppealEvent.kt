/*
 * Two parameterless answers; as objects, a host matches them by identity in a when.
 */
package jp.co.obnoto.mangapark.ui.push_notification_appeal

/** What the push notification appeal tells its host once an answer is given. */
sealed class PushNotificationAppealEvent {
    object Dismiss : PushNotificationAppealEvent()
    object Close : PushNotificationAppealEvent()
}
