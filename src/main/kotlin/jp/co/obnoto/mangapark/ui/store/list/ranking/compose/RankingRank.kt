/*
 * Draws the rank number in bold 12sp white text on the accent colour, with 4dp padding at each
 * side. The caller's modifier comes first in the chain, so any size, offset or padding it carries
 * applies outside the coloured background.
 */
package jp.co.obnoto.mangapark.ui.store.list.ranking.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppColors

/** A volume's rank, drawn over its cover. */
@Composable
fun RankingRank(rank: Int, modifier: Modifier = Modifier) {
    Text(
        text = rank.toString(),
        modifier = modifier.background(AppColors.accent).padding(horizontal = 4.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
