/*
 * Dialog button listener that does nothing, so the dialog simply closes.
 */
package jp.co.obnoto.mangapark.view.settings

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
