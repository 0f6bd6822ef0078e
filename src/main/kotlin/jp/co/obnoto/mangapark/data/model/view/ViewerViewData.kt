/*
 * ViewerContent carries one chapter's viewer data, and ViewerViewData wraps it per genre with the
 * page to open at in each orientation. The shared getters forward to content. portraitPages and
 * landscapePages build the pager lists from pageUrls, each list ending with a last page.
 * toLandscapePage and toPortraitPage map positions between the two lists so a rotation keeps the
 * reader's place. Every read of either list builds it anew.
 */
package jp.co.obnoto.mangapark.data.model.view

import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.Sns
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** What a chapter of any genre shows in the viewer, from the API's viewer response. */
data class ViewerContent(
    val titleIndex: TitleIndex,
    val currentChapter: Chapter?,
    val nextChapter: Chapter?,
    val pageUrls: List<String>,
    val coin: Coin,
    val billingItem: BillingItem?,
    val sns: Sns?,
    val totalVoteCount: Int,
    val chapters: List<Chapter> = emptyList(),
    val isComplete: Boolean = false
)

/**
 * The viewer's data per genre, with the page to open at. Portrait shows one image a page, then
 * the end page; landscape shows two images a page (right to left), then the end page.
 */
sealed class ViewerViewData {
    /**
     * Where the viewer opens in each orientation. Every subclass defaults both to 0, the first
     * page.
     */
    abstract val content: ViewerContent
    abstract val portraitPage: Int
    abstract val landscapePage: Int

    /**
     * Forwarders to content, read from the current content on each call, so a copy with new
     * content changes them all.
     */
    val titleIndex: TitleIndex get() = content.titleIndex
    val currentChapter: Chapter? get() = content.currentChapter
    val nextChapter: Chapter? get() = content.nextChapter
    val coin: Coin get() = content.coin
    val billingItem: BillingItem? get() = content.billingItem
    val sns: Sns? get() = content.sns
    val totalVoteCount: Int get() = content.totalVoteCount

    /**
     * The end page's data (the page controllers read these). The viewer response names no own vote and no recommendations.
     * A next chapter free or already bought ([Chapter.isAvailable]) is offered no rental.
     */
    val myVote: Boolean get() = false
    /**
     * False both when there is no next chapter and when it is not available.
     */
    val nextIsFree: Boolean get() = content.nextChapter?.isAvailable == true
    val nextChapterTarget: String get() = content.titleIndex.name
    val leadingPageNumber: Int get() = 0
    val recommendTitles: List<TitleIndex> get() = emptyList()
    val shareUrl: String get() = content.sns?.shareUrl.orEmpty()

    /** The volume and issue end page's data: the title's volumes or issues, a trial read of one not owned, an ended series. */
    val chapters: List<Chapter> get() = content.chapters
    /**
     * True only for a current chapter that is present and not available; a null current chapter is
     * not a trial.
     */
    val isTrial: Boolean get() = content.currentChapter?.isAvailable == false
    val isComplete: Boolean get() = content.isComplete

    /** The last chapter there is: the viewer stays in portrait and shows its UI at the end. */
    val isFinished: Boolean get() = content.nextChapter == null

    /**
     * One HorizontalPage per URL, then PortraitLastPage. Five URLs give 6 items, with the end page
     * at index 5, which equals pageUrls.size.
     */
    val portraitPages: List<ComicPageItem>
        get() = content.pageUrls.map { ComicPageItem.HorizontalPage(it) } + ComicPageItem.PortraitLastPage

    /**
     * Two URLs per page, right image first in the pair, then LandscapeLastPage. An odd count
     * leaves the last page's second image as an empty string. Five URLs give chunks [0,1], [2,3]
     * and [4], so 4 items with the end page at index 3.
     */
    val landscapePages: List<ComicPageItem>
        get() = content.pageUrls.chunked(2).map { ComicPageItem.LandscapePage(it[0], it.getOrElse(1) { "" }) } +
            ComicPageItem.LandscapeLastPage

    /**
     * Maps a portrait index to the landscape page holding that image. With 5 URLs, portrait 3
     * gives 3 / 2 = 1, the pair [2,3]. Portrait 5, the end page, gives landscapePages.size - 1 =
     * 3.
     */
    fun toLandscapePage(portraitPage: Int): Int =
        if (portraitPage >= content.pageUrls.size) landscapePages.size - 1 else portraitPage / 2

    /**
     * Maps a landscape index to the portrait index of its first image. With 5 URLs, landscape 2
     * gives 4, and landscape 3 (the end page) gives portraitPages.size - 1 = 5. A round trip can
     * step back one: portrait 3 goes to landscape 1, which comes back as portrait 2.
     */
    fun toPortraitPage(landscapePage: Int): Int =
        if (landscapePage >= landscapePages.size - 1) portraitPages.size - 1 else landscapePage * 2

    /** Past the end page: the pager's slot for leaving the chapter. */
    fun isPortraitEnd(index: Int): Boolean = index >= portraitPages.size

    /**
     * Landscape counterpart of isPortraitEnd. With 5 URLs, indexes 4 and above are past the end
     * page.
     */
    fun isLandscapeEnd(index: Int): Boolean = index >= landscapePages.size

    /**
     * Only Manga carries a MovieReward. The four variants otherwise hold the same fields, so a
     * when over ViewerViewData tells the genres apart by type alone.
     */
    data class Manga(
        override val content: ViewerContent,
        override val portraitPage: Int = 0,
        override val landscapePage: Int = 0,
        val movieReward: MovieReward? = null
    ) : ViewerViewData()

    data class Comic(
        override val content: ViewerContent,
        override val portraitPage: Int = 0,
        override val landscapePage: Int = 0
    ) : ViewerViewData()

    data class Magazine(
        override val content: ViewerContent,
        override val portraitPage: Int = 0,
        override val landscapePage: Int = 0
    ) : ViewerViewData()

    data class Lab(
        override val content: ViewerContent,
        override val portraitPage: Int = 0,
        override val landscapePage: Int = 0
    ) : ViewerViewData()
}
