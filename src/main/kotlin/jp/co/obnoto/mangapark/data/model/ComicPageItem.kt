/*
 * The viewer lays its pages out as a list of these: portrait and landscape variants of image,
 * event and new-comic pages, and four end pages.
 */
package jp.co.obnoto.mangapark.data.model

/** One page of the viewer's pager: an image page, or the end page after the images. */
sealed class ComicPageItem {
    /** A portrait page turned sideways (right to left). */
    data class HorizontalPage(val imageUrl: String) : ComicPageItem()

    /** A portrait page in the vertical scroll. */
    data class PortraitVerticalPage(val imageUrl: String) : ComicPageItem()

    /** Two pages side by side; [leftUrl] is empty when the right page is the last one. */
    data class LandscapePage(val rightUrl: String, val leftUrl: String) : ComicPageItem()

    /** An event page (ad, title, chapter, web page) between the images. */
    data class EventPortraitPage(val event: Event) : ComicPageItem()

    /**
     * The landscape form of an event page wraps the portrait one rather than its event.
     */
    data class EventLandscapePage(val page: EventPortraitPage) : ComicPageItem()

    /** A page telling of a title's new comic volume. */
    data class NewComicPage(val id: Int, val titleId: Int, val imageUrl: String) : ComicPageItem()

    /**
     * Wraps the portrait new-comic page in the same way.
     */
    data class LandscapeNewComicPage(val page: NewComicPage) : ComicPageItem()

    /**
     * The end pages carry no data, so each is a single object compared by identity.
     */
    object PortraitLastPage : ComicPageItem()
    object PortraitAfterwordPage : ComicPageItem()
    object LandscapeLastPage : ComicPageItem()
    object LandscapeAfterwordPage : ComicPageItem()
}
