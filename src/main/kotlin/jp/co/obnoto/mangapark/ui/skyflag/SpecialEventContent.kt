/*
 * The offer wall's one-shot requests: load an address, open it in the browser, close, report an
 * API error with retry, or show a message by string resource.
 */
package jp.co.obnoto.mangapark.ui.skyflag

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.data.model.ApiError

/** What the offer wall asks of its screen. */
sealed class SpecialEventContent {
    data class OpenUrl(val url: String) : SpecialEventContent()
    data class OpenBrowser(val url: String) : SpecialEventContent()
    object Close : SpecialEventContent()
    data class Failure(val error: ApiError) : SpecialEventContent()
    data class ErrorMessage(@StringRes val messageId: Int) : SpecialEventContent()
}
