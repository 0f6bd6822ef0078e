package deeplink

import android.content.SharedPreferences
import javax.inject.Inject

/**
 * The link the app was first opened with, kept while the first-launch tutorial runs: saved by the
 * splash, read once (and cleared) at the tutorial's end.
 */
class GetAndClearDeepLinkUseCase @Inject constructor(private val preferences: SharedPreferences) {
    fun save(link: String) = preferences.edit().putString(KEY, link).apply()

    suspend fun execute(): String? = preferences.getString(KEY, null)?.also { preferences.edit().remove(KEY).apply() }

    private companion object {
        const val KEY = "pending_deep_link"
    }
}
