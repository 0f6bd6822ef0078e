/*
 * Turns a title detail response into a LabTitle inside a LabTitleDetail and applies the chapter
 * order saved for that title. GetTitleDetailUseCase reads the stored SortType, fetches the detail
 * inside apiResult and maps it with chapters sorted by ascending id. It re-sorts only when the
 * stored order is not ASC. LabTitleDetail is immutable: withSortType and withBookmark return
 * copies, so callers must keep the returned value.
 */
package labtitle

import app.api.proto.catalog.TitleDetailResponse
import domain.SortType
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.toChapter
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import titledetail.TitleDetailColors
import usecase.SortOrderStore
import usecase.apiResult
import jp.co.obnoto.mangapark.core.common.ApiResult

/** A lab (indie) title with its chapters in the reader's order. */
data class LabTitle(
    val id: Int,
    val name: String,
    val author: String,
    val description: String,
    val isBookmarked: Boolean,
    val shareUrl: String,
    val shareText: String,
    val colors: TitleDetailColors,
    private val chapterList: List<Chapter>
) {
    /**
     * Returns the list in the order map or the last withSortType left it, which is ascending id
     * right after map.
     */
    fun chapters(): List<Chapter> = chapterList

    /** The theme the rows are drawn in. */
    fun voiceDramaInfo(): TitleDetailColors = colors

    /** The newest chapter. */
    fun lastChapterId(): Int = chapterList.maxOfOrNull { it.id } ?: 0
}

/** What the lab title detail shows: the title, the chapter being read and the order. */
data class LabTitleDetail(val title: LabTitle, val readingChapter: Chapter? = null, val sortType: SortType = SortType.ASC) {
    /**
     * Sorts by chapter id, not by the index set in map. Ids 5,3,9 become 3,5,9 for ASC and 9,5,3
     * otherwise. sortType and the list change in one copy, so they always agree.
     */
    fun withSortType(sortType: SortType) = copy(
        sortType = sortType,
        title = title.copy(chapterList = if (sortType == SortType.ASC) title.chapters().sortedBy { it.id } else title.chapters().sortedByDescending { it.id })
    )

    /**
     * Only the bookmark flag changes; sortType and the chapter order are kept.
     */
    fun withBookmark(bookmarked: Boolean) = copy(title = title.copy(isBookmarked = bookmarked))
}

/** A lab title's detail in the order its reader chose. */
class GetTitleDetailUseCase(private val repository: TitleDetailRepository, private val store: SortOrderStore) {
    suspend fun execute(titleId: Int): ApiResult<LabTitleDetail> = apiResult {
        // Read before the network call, because this value decides the final chapter order.
        val sortType = store.get(titleId)
        // map already sorts by ascending id, so ASC needs no second sort; any other order goes
        // through withSortType.
        map(repository.detail(titleId)).let { if (sortType == SortType.ASC) it else it.withSortType(sortType) }
    }

    /**
     * shareText reuses the title name. Each chapter's index is its position in the response, taken
     * before the sort by id, so index and list position can differ.
     */
    private fun map(response: TitleDetailResponse) = LabTitleDetail(
        LabTitle(
            id = response.title.id,
            name = response.title.name,
            author = response.title.author,
            description = response.title.description,
            isBookmarked = response.isBookmarked,
            shareUrl = response.shareUrl,
            shareText = response.title.name,
            colors = response.theme.run {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so one bad theme colour fails the whole mapping.
                TitleDetailColors(android.graphics.Color.parseColor(backgroundColor), android.graphics.Color.parseColor(accentColor), android.graphics.Color.parseColor(textColor))
            },
            chapterList = response.chaptersList.mapIndexed { index, proto -> proto.toChapter().also { it.index = index } }.sortedBy { it.id }
        )
    )
}
