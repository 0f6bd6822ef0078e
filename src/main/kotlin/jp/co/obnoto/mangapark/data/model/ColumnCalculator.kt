package jp.co.obnoto.mangapark.data.model

/** Cell sizes of a row of covers: the width each of a number of columns gets, and a cover's height. */
object ColumnCalculator {
    /** Cover proportions: height over width. */
    private const val COVER_RATIO = 1.42f

    /** The width of one of [columns] cells across [width], less the side paddings and the gaps between cells. */
    fun calculate(width: Int, paddingStart: Int, paddingEnd: Int, spacing: Int, columns: Int): Int =
        (width - paddingStart - paddingEnd - spacing * (columns - 1)) / columns

    /** The height of a cover [columnWidth] wide. */
    fun calculateHeight(columnWidth: Int): Int = (columnWidth * COVER_RATIO).toInt()
}
