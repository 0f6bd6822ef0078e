/*
 * Composable function object that draws its fixed string as 14sp black text, so it can be passed
 * wherever a trailing-content slot is expected.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class BlackTextContent(
    private val text: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = text,
            color = Color.Black,
            fontSize = 14.sp
        )
    }
}
