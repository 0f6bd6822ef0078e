/*
 * Wraps the chosen kana row; from builds the same value the constructor does.
 */
package jp.co.obnoto.mangapark.data.model

/** What the voice-actor search looks for: the kana row of the actor's name. */
data class SearchCondition(val initialChar: InitialChar) {
    companion object {
        fun from(initialChar: InitialChar) = SearchCondition(initialChar)
    }
}
