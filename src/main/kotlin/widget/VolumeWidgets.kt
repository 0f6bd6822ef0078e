/*
 * Compose pieces for a volume row: a cover block with a caption, and action buttons chosen from
 * the volume's purchased and free flags. Each button passes its click back through the matching
 * callback, and all the buttons share one outlined style.
 */
package widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Volume
import theme.AppColors

/** A volume's cover: a plain placeholder block (no cover art is fetched) with its label and state under it. */
@Composable
fun VolumeCover(thumbnailUrl: String, coverLabel: String, coverStatus: String, modifier: Modifier = Modifier) {
    // aspectRatio 0.7 is width over height, so a cover 70 dp wide is 100 dp tall. The caption sits
    // at the bottom centre.
    Box(
        modifier = modifier.aspectRatio(0.7f).background(Color(0xFF90A4AE)),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Empty parts are dropped before joining, so "Vol. 3" and "" give "Vol. 3" with no
        // trailing space.
        val caption = listOf(coverLabel, coverStatus).filter { it.isNotEmpty() }.joinToString(" ")
        // When both parts are empty, no Text is drawn.
        if (caption.isNotEmpty()) Text(text = caption, color = Color.White, fontSize = 10.sp, modifier = Modifier.padding(2.dp))
    }
}

/**
 * A volume's buttons: a bought volume reads; a free one reads free; any other offers a trial read
 * and buying.
 */
@Composable
fun VolumeActions(
    volume: Volume,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (volumeId: Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // isPurchased is tested first, so a volume that is both bought and free shows only the
        // read button.
        when {
            volume.isPurchased -> VolumeButton(stringResource(R.string.store_list_read)) { onClickRead(volume) }
            // The free-read callback receives only the id, not the Volume.
            volume.isFree -> VolumeButton(stringResource(R.string.store_list_free_read)) { onClickFreeRead(volume.id) }
            else -> {
                VolumeButton(stringResource(R.string.store_list_trial)) { onClickTrialRead(volume) }
                VolumeButton(stringResource(R.string.store_list_purchase)) { onClickPurchase(volume) }
            }
        }
    }
}

/**
 * Draws one outlined button with a 12 sp label in the theme's primary text colour.
 */
@Composable
private fun VolumeButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text(text = label, color = AppColors.textPrimary, fontSize = 12.sp) }
}
