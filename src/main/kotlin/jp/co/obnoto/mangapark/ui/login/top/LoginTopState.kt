/*
 * An immutable snapshot that the sign-in form renders; button enablement is computed from the
 * typed text and never stored.
 */
package jp.co.obnoto.mangapark.ui.login.top

import jp.co.obnoto.mangapark.view.common.LoadingState

/** The sign-in / sign-up form: what is typed, and whether each button may send it. */
data class LoginTopState(
    val loginEmail: String = "",
    val loginPassword: String = "",
    val registerEmail: String = "",
    val loadStatus: LoadingState = LoadingState.Loaded
) {
    /**
     * isNotBlank treats whitespace as empty: an e-mail of "a@b" with a password of three spaces
     * gives false.
     */
    val canLogin: Boolean get() = loginEmail.isNotBlank() && loginPassword.isNotBlank()
    val canRegister: Boolean get() = registerEmail.isNotBlank()
}
