/*
 * Holds the settings top's state as one immutable value and derives what the screen reads. Plain
 * fields hold the profile, version, cache size, loading state and one optional state per dialog.
 * Read-only properties rename some of these fields. messageDialog turns an image-quality or error
 * dialog state into a single list of buttons for MessageDialog.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ImageQuality
import jp.co.obnoto.mangapark.view.common.LoadingState
import model.User
import setting.ProfileIndex
import uistate.ConfirmDialogState
import uistate.ErrorDialogState
import uistate.ImageQualityDialogState

/**
 * The settings top as SettingTopViewModel holds it; the names SettingTopScreen reads are views of
 * the same fields (the error and image-quality dialogs show as one message dialog).
 */
data class SettingTopUiState(
    val versionName: String = "",
    val cacheSize: String = "",
    val loadStatus: LoadingState = LoadingState.Idle,
    val profile: ProfileIndex? = null,
    val hasUnreadInformation: Boolean = false,
    val error: ApiError? = null,
    val cacheClearedDialogState: ConfirmDialogState? = null,
    val logoutDialogState: ConfirmDialogState? = null,
    val completionDialogState: ConfirmDialogState? = null,
    val imageQualityDialogState: ImageQualityDialogState? = null,
    val clearCacheDialogState: ConfirmDialogState? = null,
    val errorDialogState: ErrorDialogState? = null,
    val noticeDialog: NoticeDialogState? = null
) {
    /**
     * Computed once when the value is built, not on each read; copy builds a new value, so a
     * changed profile gives a new user.
     */
    val user: User? = profile?.user
    /**
     * True unless a user is known and logged in: a null profile, a null user or a false login flag
     * all require login.
     */
    val loginRequired: Boolean get() = user?.isLoggedIn != true
    val vaaruVersion: String get() = versionName
    val loadingState: LoadingState get() = loadStatus
    val logoutConfirmDialog: ConfirmDialogState? get() = logoutDialogState
    val logoutCompletedDialog: ConfirmDialogState? get() = completionDialogState
    val deleteCacheConfirmDialog: ConfirmDialogState? get() = clearCacheDialogState
    val deleteCacheCompletedDialog: ConfirmDialogState? get() = cacheClearedDialogState

    /**
     * The image-quality dialog wins when both dialog states are set; with neither, the result is
     * null and no message dialog shows.
     */
    val messageDialog: MessageDialogState?
        get() = imageQualityDialogState?.let { dialog ->
            MessageDialogState(
                title = R.string.image_quality,
                message = null,
                buttonItem = ImageQuality.values().map {
                    // One button per ImageQuality constant, in the enum's order, checked when it
                    // equals the current quality; a tap sends that quality. For example, with HIGH
                    // current only HIGH's button is checked, and Cancel comes last.
                    ButtonItem(it.labelRes(), it == dialog.currentImageQuality) { dialog.onPositiveButtonClick(it) }
                } + ButtonItem(android.R.string.cancel, false, dialog.onNegativeButtonClick)
            )
        } ?: errorDialogState?.let { dialog ->
            MessageDialogState(
                title = R.string.error_dialog_title,
                message = dialog.error.message,
                buttonItem = listOf(
                    ButtonItem(R.string.retry, false, dialog.onPositiveButtonClick),
                    ButtonItem(R.string.close, false, dialog.onNegativeButtonClick)
                )
            )
        }
}

/** A notice from the operator, shown as a dialog. */
data class NoticeDialogState(val notice: Notice, val onConfirm: () -> Unit, val onDismiss: () -> Unit) {
    data class Notice(val title: String, val message: String)
}

data class MessageDialogState(@StringRes val title: Int, val message: String?, val buttonItem: List<ButtonItem>)

/** One button of a message dialog; [selected] marks the current choice. */
data class ButtonItem(@StringRes val text: Int, val selected: Boolean, val onClick: () -> Unit)

@StringRes
fun ImageQuality.labelRes(): Int = when (this) {
    ImageQuality.ADAPTIVE -> R.string.settings_image_quality_adaptive
    ImageQuality.HIGH -> R.string.settings_image_quality_high
    ImageQuality.LOW -> R.string.settings_image_quality_low
}
