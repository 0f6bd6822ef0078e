package jp.co.obnoto.mangapark.model

/** A comic volume as a title's pages list it. */
data class Volume(
    val id: Int,
    val title: String,
    val isPurchased: Boolean = false,
    val thumbnailUrl: String = "",
    val isFree: Boolean = false,
    val coverLabel: String = "",
    val coverStatus: String = "",
    val hasBadge: Boolean = false,
    val badgeLabel: String = ""
)
