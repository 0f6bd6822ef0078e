/*
 * Persists one counter in private SharedPreferences so that it outlives the process; a read before
 * any write gives 0.
 */
package jp.co.obnoto.mangapark.util.launcher

import android.content.Context

/** Counts kept between launches: how often the comment rules were shown on opening comments. */
object IntentLauncher {
    private const val PREFERENCES = "intent_launcher"
    private const val REVIEW_PROMPT_COUNT = "review_prompt_count"

    fun getReviewPromptCount(context: Context): Int =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(REVIEW_PROMPT_COUNT, 0)

    fun setReviewPromptCount(context: Context, count: Int) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after this call already sees the new count.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(REVIEW_PROMPT_COUNT, count).apply()
    }
}
