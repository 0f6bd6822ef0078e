/*
 * Records each calendar day the viewer is opened as an ISO date string in a SharedPreferences set.
 * A review is asked for once that set holds DAYS entries.
 */
package review

import android.content.SharedPreferences
import java.time.LocalDate

/** Counts the days the viewer was opened on, which the in-app review waits for. */
class SaveViewerViewingDaysUseCase(private val preferences: SharedPreferences) {
    fun execute() {
        // A Set makes repeat opens on the same day count once. The + operator builds a new set, so
        // the set returned by getStringSet is not changed in place.
        val days = preferences.getStringSet(KEY_DAYS, emptySet())!! + LocalDate.now().toString()
        preferences.edit().putStringSet(KEY_DAYS, days).apply()
    }

    companion object {
        const val KEY_DAYS = "viewer_viewing_days"
    }
}

/** Whether to ask for a store review: once the viewer was opened on [DAYS] different days. */
class ShouldInAppReviewUseCase(private val preferences: SharedPreferences) {
    /**
     * Counts distinct days; the days need not be consecutive.
     */
    fun execute(): Boolean =
        preferences.getStringSet(SaveViewerViewingDaysUseCase.KEY_DAYS, emptySet())!!.size >= DAYS

    companion object {
        const val DAYS = 3
    }
}
