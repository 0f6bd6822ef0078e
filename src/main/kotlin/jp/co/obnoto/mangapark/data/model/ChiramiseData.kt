package jp.co.obnoto.mangapark.data.model

/** The manga top's "chiramise" (sneak peek) carousel: a page image of each title. */
data class ChiramiseData(
    val name: String,
    val items: List<ChiramiseItem>
) {
    /**
     * genres is another name for items, returning the same list, not a list of genres.
     */
    val genres: List<ChiramiseItem> get() = items

    data class ChiramiseItem(
        val titleId: Int,
        val titleName: String,
        val imageUrl: String
    )
}
