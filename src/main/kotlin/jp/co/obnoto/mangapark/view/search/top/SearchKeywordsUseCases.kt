/*
 * Search history stored as one newline-joined string under a single preferences key. The get use
 * case parses it. The save and delete use cases read through it, rebuild the list and write it
 * back with apply.
 */
package jp.co.obnoto.mangapark.view.search.top

import android.content.SharedPreferences
import javax.inject.Inject

/** The searched keywords kept on the device, newest first, each once (search history). */
class GetSearchKeywordsUseCase @Inject constructor(private val preferences: SharedPreferences) {
    /**
     * Empty entries are dropped, so a missing key and an empty string both give an empty list.
     */
    fun execute(): List<String> = preferences.getString(KEY_KEYWORDS, null)?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()

    companion object {
        const val KEY_KEYWORDS = "search_keywords"
    }
}

/** Puts a searched keyword first in the history; an empty one is not kept. */
class SaveSearchKeywordsUseCase @Inject constructor(
    private val preferences: SharedPreferences,
    private val getSearchKeywordsUseCase: GetSearchKeywordsUseCase
) {
    fun execute(keyword: String) {
        if (keyword.isEmpty()) return
        // Example: with "b\na" stored, saving "a" gives "a\nb", and saving a new "c" gives
        // "c\nb\na".
        val keywords = listOf(keyword) + getSearchKeywordsUseCase.execute().filter { it != keyword }
        preferences.edit().putString(GetSearchKeywordsUseCase.KEY_KEYWORDS, keywords.joinToString("\n")).apply()
    }
}

/** Takes one keyword, or all of them, out of the search history. */
class DeleteSearchKeywordsUseCase @Inject constructor(
    private val preferences: SharedPreferences,
    private val getSearchKeywordsUseCase: GetSearchKeywordsUseCase
) {
    fun execute(keyword: String) {
        // Deleting the only keyword writes an empty string, which reads back as an empty list.
        val keywords = getSearchKeywordsUseCase.execute().filter { it != keyword }
        preferences.edit().putString(GetSearchKeywordsUseCase.KEY_KEYWORDS, keywords.joinToString("\n")).apply()
    }

    fun executeAll() {
        // Removes the key itself, so execute then finds no value.
        preferences.edit().remove(GetSearchKeywordsUseCase.KEY_KEYWORDS).apply()
    }
}
