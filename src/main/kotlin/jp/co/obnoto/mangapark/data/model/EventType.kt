/*
 * The constant names matter: the radio tab maps banner type strings onto them with valueOf.
 */
package jp.co.obnoto.mangapark.data.model

/** What a banner event opens when tapped. */
enum class EventType {
    BROWSER,
    TITLE,
    NATIVEAD,
    WEBVIEW,
    CHAPTER,
    DISPLAY,
    UPDATE_DAY,
    ZENKAN,
    REWARD,
    READ_HISTORY
}
