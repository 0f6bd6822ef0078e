package jp.co.obnoto.mangapark.data.model

/** One page of the viewer's pager: an image page, or the end page after the images. */
sealed class ComicPageItem {
    /** A portrait page turned sideways (right to left). */
    data class HorizontalPage(val imageUrl: String) : ComicPageItem()

    /** A portrait page in the vertical scroll. */
    data class PortraitVerticalPage(val imageUrl: String) : ComicPageItem()

    /** Two pages side by side; [leftUrl] is empty when the right page is the last one. */
    data class LandscapePage(val rightUrl: String, val leftUrl: String) : ComicPageItem()

    object PortraitLastPage : ComicPageItem()
    object PortraitAfterwordPage : ComicPageItem()
    object LandscapeLastPage : ComicPageItem()
    object LandscapeAfterwordPage : ComicPageItem()
}
