/*
 * One-shot instructions from LoginTopViewModel to LoginTopActivity. Titles and messages are string
 * resource ids that the activity resolves with getString.
 */
package jp.co.obnoto.mangapark.ui.login.top

import androidx.annotation.StringRes

/** What the sign-in screen is told to do once. */
sealed class LoginTopEvent {
    /**
     * url is handed unchanged to CustomWebViewActivity, with the resolved title.
     */
    data class OpenWebPage(@StringRes val title: Int, val url: String) : LoginTopEvent()
    object OpenSupport : LoginTopEvent()
    data class ShowMessage(@StringRes val message: Int) : LoginTopEvent()
    object NavigateToHome : LoginTopEvent()
    data class ShowDialog(@StringRes val title: Int, @StringRes val message: Int) : LoginTopEvent()
    object RegisterEmailSent : LoginTopEvent()
}
