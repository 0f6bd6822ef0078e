/*
 * Shows a failed API call as a CommonDialog. A StatusRuntimeException is first turned into an
 * ApiError, and the dialog carries request code 9001 and the caller's params. The host gets the
 * dialog's result through its own callbacks and passes the codes to the companion functions, which
 * act only on 9001. The other companion names all forward to handleResult or handleCancel.
 */
package jp.co.obnoto.mangapark.util

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.CommonDialog

/**
 * Shows a failed API call as an error dialog with Retry and Close; the host Activity hands the
 * dialog's answer back through [handleResult] / [handleCancel] (or their other spellings).
 */
class ApiErrorHandler(private val activity: FragmentActivity, private val params: Bundle) {
    /**
     * The context is cast to FragmentActivity, so any other kind of context throws
     * ClassCastException when the handler is built.
     */
    constructor(context: android.content.Context, params: Bundle) : this(context as FragmentActivity, params)

    interface DialogCallback {
        fun onRetry()
        fun onClose()
    }

    interface CancelListener {
        fun onCancel()
    }

    fun handle(e: StatusRuntimeException) = handle(ApiError.from(e))

    fun handle(error: ApiError) {
        // Showing a DialogFragment after the state has been saved throws IllegalStateException, so
        // in that case, or while the activity is finishing, nothing is shown and nothing is kept
        // for later.
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return
        CommonDialog.CommonDialogBuilder()
            .setTitle(error.title)
            .setMessage(error.message ?: activity.getString(R.string.api_error_message))
            .setPositiveButton(activity.getString(R.string.api_error_retry))
            .setNegativeButton(activity.getString(R.string.api_error_close))
            .setRequestCode(REQUEST_API_ERROR)
            .setParams(params)
            .build()
            .show(activity.supportFragmentManager, TAG)
    }

    companion object {
        const val REQUEST_API_ERROR = 9001
        private const val TAG = "apiError"

        /** Retry for the positive button of the error dialog, close for any other. */
        fun handleResult(requestCode: Int, resultCode: Int, callback: DialogCallback) {
            // Results for other request codes are ignored, so the host can pass every dialog
            // result through here. Request 9001 with BUTTON_POSITIVE (-1) calls onRetry;
            // BUTTON_NEGATIVE (-2) or any other code calls onClose.
            if (requestCode != REQUEST_API_ERROR) return
            if (resultCode == DialogInterface.BUTTON_POSITIVE) callback.onRetry() else callback.onClose()
        }

        fun handleCancel(requestCode: Int, listener: CancelListener) {
            if (requestCode == REQUEST_API_ERROR) listener.onCancel()
        }

        fun onDialogSucceeded(requestCode: Int, resultCode: Int, callback: DialogCallback) = handleResult(requestCode, resultCode, callback)
        fun handleDialogSucceeded(requestCode: Int, resultCode: Int, callback: DialogCallback) = handleResult(requestCode, resultCode, callback)
        fun onDialogCancelled(requestCode: Int, listener: CancelListener) = handleCancel(requestCode, listener)
        fun handleDialogCancelled(requestCode: Int, listener: CancelListener) = handleCancel(requestCode, listener)
        fun dialogCallback(requestCode: Int, resultCode: Int, callback: DialogCallback) = handleResult(requestCode, resultCode, callback)
        fun cancelDialog(requestCode: Int, listener: CancelListener) = handleCancel(requestCode, listener)
    }
}
