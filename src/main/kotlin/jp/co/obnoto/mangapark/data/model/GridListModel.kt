/*
 * Holds one grid section of the manga top; data is another name for state.
 */
package jp.co.obnoto.mangapark.data.model

/** A grid section of the manga top: titles under a heading whose link opens an event. */
data class GridListModel(
    val state: Grid
) {
    val data: Grid get() = state

    data class Grid(
        val name: String,
        val titles: List<TitleIndex>,
        val link: Link
    )

    data class Link(
        val text: String,
        val event: Event
    )
}

/** The side of a grid cell's square image, in dp. */
fun GridListModel.imageSize(): Int = GRID_IMAGE_SIZE_DP

/**
 * Every grid cell uses this 104 dp side, the same width StoreData gives its narrow three-column
 * covers.
 */
private const val GRID_IMAGE_SIZE_DP = 104
