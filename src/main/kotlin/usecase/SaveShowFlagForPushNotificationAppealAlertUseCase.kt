/*
 * Stores the given flag under KEY in the shared preferences, replacing any earlier value.
 */
package usecase

import android.content.SharedPreferences

/** Keeps that the push notification appeal was answered. */
class SaveShowFlagForPushNotificationAppealAlertUseCase(private val preferences: SharedPreferences) {
    fun execute(flag: Boolean) {
        // apply returns before the write to disk.
        preferences.edit().putBoolean(KEY, flag).apply()
    }

    companion object {
        const val KEY = "push_notification_appeal_shown"
    }
}
