/*
 * Sets a store section's columns and cover size: a wide section gets 2 columns of 160 × 240 dp
 * covers, any other 3 columns of 104 × 156 dp, since the height is width × 3 / 2.
 */
package jp.co.obnoto.mangapark.data.model

/** A store section of the manga top: chapters on sale, in two wide or three narrow columns. */
data class StoreData(
    val name: String,
    val chapters: List<Chapter>,
    val isWide: Boolean
) {
    fun chapters(): List<Chapter> = chapters

    fun spanCount(): Int = if (isWide) 2 else 3
}

/** Cover width in dp for the section's column count. */
fun StoreData.imageWidth(): Int = if (isWide) 160 else 104

/** Cover height in dp: covers are 2:3. */
fun StoreData.imageHeight(): Int = imageWidth() * 3 / 2
