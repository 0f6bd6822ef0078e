/*
 * Shows short messages as a toast or as an OK dialog. The title of the dialog is chosen by the
 * kind of message: info, alert or notice.
 */
package jp.co.obnoto.mangapark.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import jp.co.obnoto.mangapark.R

/** Short messages to the reader: a toast, or a dialog with an OK button titled by its kind. */
object MessageUtil {

    /**
     * This overload takes a string resource id, and the next one takes the text itself.
     */
    fun toast(context: Context, @StringRes message: Int) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    fun showInfo(context: Context, message: String) = show(context, R.string.message_info, message)

    fun showAlert(context: Context, message: String) = show(context, R.string.message_alert, message)

    fun showNotice(context: Context, message: String) = show(context, R.string.message_notice, message)

    private fun show(context: Context, @StringRes title: Int, message: String) {
        // OK only closes the dialog. Showing an AlertDialog needs an Activity context; the
        // application context cannot host one.
        AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
