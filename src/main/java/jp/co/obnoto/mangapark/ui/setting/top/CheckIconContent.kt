/*
 * Composable function object that draws the check drawable only when built with checked set to
 * true, and otherwise emits nothing.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import jp.co.obnoto.mangapark.R

internal class CheckIconContent(
    private val checked: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is fixed per instance, so showing or hiding the icon needs a new instance.
        if (checked) {
            Image(
                painter = painterResource(id = R.drawable.ic_check_over_color),
                contentDescription = null
            )
        }
    }
}
