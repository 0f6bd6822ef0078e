/*
 * The password screen's state and its one-shot outcomes. The fields start null rather than empty,
 * and loadStatus starts as LOADED, not loading.
 */
package jp.co.obnoto.mangapark.ui.login.change.password

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.LoadingState

/** The password form: the three fields, the load state and the field error shown under them. */
data class LoginChangePasswordState(
    val currentPassword: String? = null,
    val newPassword: String? = null,
    val confirmNewPassword: String? = null,
    val loadStatus: LoadingState = LoadingState.LOADED,
    val error: Error? = null
) {
    enum class Error {
        INCORRECT_CURRENT_PASSWORD,
        DO_NOT_MATCH_NEW_PASSWORD
    }
}

/** The outcome of a change: sent, acknowledged (the screen closes), or failed with an error. */
sealed class PasswordChangeMessage {
    object Sent : PasswordChangeMessage()
    object Done : PasswordChangeMessage()
    /**
     * Carries the ApiError whose title and message the activity's dialog shows.
     */
    data class Failed(val error: ApiError) : PasswordChangeMessage()
}
