/*
 * Immutable models of a title's detail page: the title with its sectioned chapter list, and page
 * data that derives the chapter count, current and next chapter and reward availability from it.
 * Sorting and bookmarking return new copies, and sorting rewrites the chapter list together with
 * the sort flag so the two stay in step.
 */
package titledetail

import domain.SortType
import domain.Tag
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.Sns
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.data.model.SearchCategory

/** A title's theme colours (ARGB). */
data class TitleDetailColors(val background: Int, val accent: Int, val text: Int)

/** A title's chapters in sections: one per comic volume (its row opens the volume), then the chapters. */
data class ChapterList(val sections: List<Section>) {
    data class Section(val volume: Volume?, val chapters: List<Chapter>)

    /**
     * Flattens the sections in their order and is rebuilt on every read.
     */
    val chapters: List<Chapter> get() = sections.flatMap { it.chapters }

    /**
     * Returns the first chapter with this id across all sections, or null; an id of 0 finds
     * nothing unless some chapter has id 0.
     */
    fun findChapter(id: Int): Chapter? = chapters.firstOrNull { it.id == id }

    /**
     * Sorts by id inside each section only, so sections keep their order and volumes. ASC gives
     * ascending ids and any other type descending: ids 3,1,2 become 1,2,3 or 3,2,1.
     */
    fun sorted(sortType: SortType) = ChapterList(sections.map { section ->
        section.copy(chapters = if (sortType == SortType.ASC) section.chapters.sortedBy { it.id } else section.chapters.sortedByDescending { it.id })
    })
}

data class TitleDetailTitle(
    val id: Int,
    val name: String,
    val author: String,
    val description: String,
    val tags: List<Tag>,
    val colors: TitleDetailColors,
    val chapterList: ChapterList,
    val isBookmarked: Boolean,
    val bookmarks: Int,
    val sns: Sns?,
    val reviewUrl: String,
    val isRewardEnabled: Boolean = false,
    val isCompleted: Boolean = false,
    val lastReadIndex: Int? = null
) {
    val chapterGroups: ChapterList get() = chapterList
    /**
     * The highest chapter id, or 0 for a title with no chapters.
     */
    val latestChapterId: Int get() = chapterList.chapters.maxOfOrNull { it.id } ?: 0
}

/** The line under the header: the number of chapters and the category it is ranked in. */
data class UpdateInfo(val chapterCount: Int, val target: SearchCategory)

/** Everything the title detail shows (MangaTitleDetail is its other name). */
data class TitleDetailData(
    val title: TitleDetailTitle,
    val sortType: SortType = SortType.ASC,
    val events: List<Event> = emptyList(),
    val movieReward: MovieReward? = null,
    val billingItem: BillingItem? = null,
    val lastReadChapterId: Int = 0
) {
    val sortOrder: SortType get() = sortType
    /**
     * Counts chapters over all sections; the category is always GENERAL.
     */
    val updateInfo: UpdateInfo get() = UpdateInfo(title.chapterList.chapters.size, SearchCategory.GENERAL)
    val currentChapter: Chapter? get() = title.chapterList.findChapter(lastReadChapterId)

    /** The chapter after the last read one, or the first one when none was read. */
    val nextChapterId: Int
        get() = title.chapterList.chapters.map { it.id }.sorted().let { ids -> ids.firstOrNull { it > lastReadChapterId } ?: 0 }

    /** The read button's chapter: the next one to read. */
    val purchaseInfo: Chapter? get() = title.chapterList.findChapter(nextChapterId)

    /**
     * False when movieReward is null, since null == true is false.
     */
    fun isRewardAvailable(): Boolean = title.isRewardEnabled && movieReward?.isAvailable() == true

    fun withSortOrder(sortType: SortType) = copy(sortType = sortType, title = title.copy(chapterList = title.chapterList.sorted(sortType)))

    /**
     * Moves the count by one whatever isBookmarked was before: 10 bookmarks become 11 on true and
     * 9 on false.
     */
    fun withBookmarked(bookmarked: Boolean) = copy(
        title = title.copy(isBookmarked = bookmarked, bookmarks = title.bookmarks + if (bookmarked) 1 else -1)
    )
}
