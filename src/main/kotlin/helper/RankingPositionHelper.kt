package helper

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** A ranked title's decorations: its rank (from 1), the medal colour of the first three, the row background. */
object RankingPositionHelper {
    fun rankText(titleIndex: TitleIndex, position: Int): String = "${position + 1}"

    fun rankIcon(titleIndex: TitleIndex, position: Int): Int = when (position) {
        0 -> R.color.ranking_gold
        1 -> R.color.ranking_silver
        2 -> R.color.ranking_bronze
        else -> R.color.ranking_plain
    }

    fun rankBackground(titleIndex: TitleIndex, position: Int): Int =
        if (position % 2 == 0) R.color.ranking_row_even else R.color.ranking_row_odd
}
