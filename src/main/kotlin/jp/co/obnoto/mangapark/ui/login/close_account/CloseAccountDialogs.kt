package jp.co.obnoto.mangapark.ui.login.close_account

import jp.co.obnoto.mangapark.view.common.LoadingState

/** A yes/no dialog shown while held; each button clears it. */
data class ConfirmDialog(val onPositive: () -> Unit, val onNegative: () -> Unit)

/** An error dialog with a retry (positive) and a close (negative) button. */
data class ErrorDialog(
    val onPositive: () -> Unit,
    val onNegative: () -> Unit,
    val title: String?,
    val message: String?
)

/** The close-account screen: its load state and the dialog showing, if any. */
data class CloseAccountUiState(
    val loadStatus: LoadingState = LoadingState.Loaded,
    val confirmDialog: ConfirmDialog? = null,
    val errorDialog: ErrorDialog? = null
)
