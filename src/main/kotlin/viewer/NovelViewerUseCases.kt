/*
 * Reports a closed novel chapter to the server, and counts viewer openings locally.
 */
package viewer

import android.content.SharedPreferences
import jp.co.obnoto.mangapark.data.repository.NovelRepository
import usecase.apiResult
import jp.co.obnoto.mangapark.core.common.ApiResult
import javax.inject.Inject

/** Closes an open novel chapter on the server ([isRead]: it was read through). */
class CloseViewerUseCase @Inject constructor(private val repository: NovelRepository) {
    /**
     * apiResult runs the close on IO; the Unit answer carries only success or failure.
     */
    suspend fun execute(chapterId: Int, isRead: Boolean): ApiResult<Unit> = apiResult { repository.close(chapterId, isRead) }
}

/** Counts the times a viewer was opened, kept in the app's preferences. */
class SaveViewerViewsUseCase @Inject constructor(private val preferences: SharedPreferences) {
    /**
     * Reads the count, then writes it back: the first call stores 1, and each later call adds 1.
     */
    fun execute() = preferences.edit().putInt(KEY_VIEWS, preferences.getInt(KEY_VIEWS, 0) + 1).apply()

    companion object {
        const val KEY_VIEWS = "viewer_views"
    }
}
