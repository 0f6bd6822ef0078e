/*
 * One-time signals for the close-account screen; Completed is the only case.
 */
package jp.co.obnoto.mangapark.ui.login.close_account

/** What the close-account screen is told once. */
sealed class CloseAccountEvent {
    object Completed : CloseAccountEvent()
}
