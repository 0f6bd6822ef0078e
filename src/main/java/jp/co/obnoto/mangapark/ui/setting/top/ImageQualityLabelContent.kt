/*
 * Composable function object that shows the current image-quality setting from the given state as
 * a 14sp label in the secondary text colour.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ImageQuality
import state.ImageQualityState
import theme.SubTextColor

internal class ImageQualityLabelContent(
    private val state: ImageQualityState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read once per invocation, so the string picked below always matches this value.
        val imageQuality = state.imageQuality
        Text(
            text = stringResource(
                id = when (imageQuality) {
                    // HIGH, LOW and ADAPTIVE each get their own string, and any other value falls
                    // through to value_unrequired.
                    ImageQuality.HIGH -> R.string.settings_image_quality_high
                    ImageQuality.LOW -> R.string.settings_image_quality_low
                    ImageQuality.ADAPTIVE -> R.string.settings_image_quality_adaptive
                    else -> R.string.value_unrequired
                }
            ),
            color = SubTextColor,
            fontSize = 14.sp
        )
    }
}
