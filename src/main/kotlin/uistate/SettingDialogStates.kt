/*
 * Three immutable dialog states that hold the callbacks their buttons run; the image-quality state
 * passes the chosen quality on to its positive callback. Data-class equality compares these
 * lambdas by identity.
 */
package uistate

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ImageQuality

/** A yes/no dialog that shows while its state is held; each button clears it. */
data class ConfirmDialogState(
    val onPositiveButtonClick: () -> Unit,
    val onNegativeButtonClick: () -> Unit
) {
    /**
     * Returns the same function as onPositiveButtonClick, under another name.
     */
    val onConfirm: () -> Unit get() = onPositiveButtonClick
    /**
     * Does the same for onNegativeButtonClick.
     */
    val onDismiss: () -> Unit get() = onNegativeButtonClick
}

/** An error dialog: the positive button runs the error's retry. */
data class ErrorDialogState(
    val error: ApiError,
    val onPositiveButtonClick: () -> Unit,
    val onNegativeButtonClick: () -> Unit
)

/** The image-quality chooser: the current choice, and what choosing or cancelling does. */
data class ImageQualityDialogState(
    val currentImageQuality: ImageQuality,
    val onPositiveButtonClick: (ImageQuality) -> Unit,
    val onNegativeButtonClick: () -> Unit
)
