/*
 * Writes the help flag under KEY; anything that reads it must use the same key.
 */
package usecase

import android.content.SharedPreferences

/** Keeps whether the comic purchase help is shown again ("don't show again" clears it). */
class SaveShouldShowComicPurchaseHelpFlagUseCase(private val preferences: SharedPreferences) {
    suspend operator fun invoke(flag: Boolean) {
        // apply updates the values in memory at once and writes them to disk in the background.
        preferences.edit().putBoolean(KEY, flag).apply()
    }

    companion object {
        const val KEY = "should_show_comic_purchase_help"
    }
}
