/*
 * Keeps a per-device counter in SharedPreferences. Reading before any write gives 0. An update
 * replaces the stored count rather than adding to it, and apply writes it asynchronously.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import android.content.SharedPreferences
import jp.co.obnoto.mangapark.core.common.ApiResult

private const val KEY = "comment_help_display_count"

/** How many times the comment help has been shown on this device. */
class GetCommentHelpDisplayCountUseCase(private val preferences: SharedPreferences) {
    operator fun invoke(): ApiResult<Int> = ApiResult.ApiResultSuccess(preferences.getInt(KEY, 0))
}

class UpdateCommentHelpDisplayCountUseCase(private val preferences: SharedPreferences) {
    operator fun invoke(count: Int) {
        preferences.edit().putInt(KEY, count).apply()
    }
}
