/*
 * One-shot commands from the in-app browser's view model to its page; OpenUrl may carry a null
 * url.
 */
package jp.co.obnoto.mangapark.ui.custom_webview

/** What the in-app browser's view model asks its page to do. */
sealed class WebViewCommand {
    object ShowProgress : WebViewCommand()
    object HideProgress : WebViewCommand()
    object Reload : WebViewCommand()
    data class OpenUrl(val url: String?) : WebViewCommand()
}
