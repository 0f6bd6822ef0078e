/*
 * Draws a titled alert dialog whose buttons are stacked in a column, one per item in list order.
 * The selected item's text is prefixed with a check mark. The message line appears only when a
 * message is given.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import component.AppAlertDialog

/** A dialog with a title, an optional message and one button per item, stacked; the selected one is checked. */
@Composable
fun MessageDialog(title: Int, message: String?, buttonItem: List<ButtonItem>) {
    // Dismissing the dialog runs the last button's action, which in SettingTopUiState's dialogs is
    // Cancel or Close; with no buttons, dismissing does nothing.
    AppAlertDialog(
        onDismissRequest = { buttonItem.lastOrNull()?.onClick?.invoke() },
        confirmButton = {
            Column {
                buttonItem.forEach { item ->
                    TextButton(onClick = item.onClick) {
                        val text = stringResource(item.text)
                        Text(text = if (item.selected) "✓ $text" else text)
                    }
                }
            }
        },
        title = { Text(text = stringResource(title)) },
        text = message?.let { { Text(text = it) } }
    )
}
