package jp.co.obnoto.mangapark.util

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.CommonDialog

/**
 * Shows a failed call as a retry/close dialog; the host's CommonDialogListener hands the answer
 * back through [dialogCallback] and [cancelDialog].
 */
class ApiErrorHandler(private val activity: FragmentActivity, private val params: Bundle) {

    fun handle(e: StatusRuntimeException) {
        val error = ApiError.from(e)
        if (activity.supportFragmentManager.isStateSaved) return
        CommonDialog.newInstance(
            REQUEST_API_ERROR,
            error.title,
            error.message,
            activity.getString(R.string.retry),
            activity.getString(R.string.close),
            params
        ).show(activity.supportFragmentManager, TAG)
    }

    interface DialogCallback {
        fun onRetry()
        fun onClose()
    }

    interface CancelListener {
        fun onCancel()
    }

    companion object {
        const val REQUEST_API_ERROR = 9001
        private const val TAG = "ApiErrorHandler"

        fun dialogCallback(requestCode: Int, resultCode: Int, callback: DialogCallback) {
            if (requestCode != REQUEST_API_ERROR) return
            if (resultCode == Activity.RESULT_OK) callback.onRetry() else callback.onClose()
        }

        fun cancelDialog(requestCode: Int, listener: CancelListener) {
            if (requestCode == REQUEST_API_ERROR) listener.onCancel()
        }
    }
}
