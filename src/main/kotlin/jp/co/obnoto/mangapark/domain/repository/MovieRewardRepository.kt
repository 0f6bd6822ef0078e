/*
 * Keeps one boolean in SharedPreferences, so the flag survives app restarts until
 * setAvailable(false) clears it.
 */
package jp.co.obnoto.mangapark.domain.repository

import android.content.SharedPreferences

/** Whether a watched rewarded movie has earned a reward that is not yet claimed. */
class MovieRewardRepository(private val preferences: SharedPreferences) {

    /**
     * Returns false when the key was never written.
     */
    fun isAvailable(): Boolean = preferences.getBoolean(KEY_AVAILABLE, false)

    fun setAvailable(available: Boolean) {
        // apply() writes to disk later, but a following isAvailable call already sees the new
        // value.
        preferences.edit().putBoolean(KEY_AVAILABLE, available).apply()
    }

    private companion object {
        const val KEY_AVAILABLE = "movie_reward_available"
    }
}
