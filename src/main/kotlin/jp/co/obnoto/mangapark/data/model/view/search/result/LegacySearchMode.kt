/*
 * Lists the keyword-style search modes with the integer each is sent as. fromCode returns null for
 * a code no mode has, while 0 maps to UNRECOGNIZED rather than to null.
 */
package jp.co.obnoto.mangapark.data.model.view.search.result

/** What a keyword-style search result searches by; [code] travels in the intent. */
enum class LegacySearchMode(val code: Int) {
    UNRECOGNIZED(0),
    KEYWORD(1),
    SAME_AUTHOR_TITLE(2);

    companion object {
        fun fromCode(code: Int): LegacySearchMode? = values().firstOrNull { it.code == code }
    }
}

/** The name the comic detail's same-author link uses for [LegacySearchMode]. */
typealias SearchCategory = LegacySearchMode
