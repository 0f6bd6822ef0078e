/*
 * The four steps the e-mail change host reacts to: closing, showing the success screen, and
 * showing or hiding progress.
 */
package jp.co.obnoto.mangapark.view.login.changeEmail

/** What the e-mail change host does next. */
sealed class ChangeEmailState {
    object Close : ChangeEmailState()
    object ShowSuccessScreen : ChangeEmailState()
    object ShowProgress : ChangeEmailState()
    object HideProgress : ChangeEmailState()
}
