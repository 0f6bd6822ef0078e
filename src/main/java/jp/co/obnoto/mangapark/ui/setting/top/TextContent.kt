/*
 * Composable function object that draws its fixed string as 14sp text in the secondary colour,
 * suited to a trailing-content slot.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import theme.SubTextColor

internal class TextContent(
    private val text: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = text,
            color = SubTextColor,
            fontSize = 14.sp
        )
    }
}
