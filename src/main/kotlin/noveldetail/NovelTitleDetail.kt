/*
 * Maps a title detail response into a NovelTitle inside a NovelTitleDetail and orders its chapters
 * by the order saved for the title. The use case fetches inside apiResult and maps the chapters in
 * response order, storing each position in index. It then always applies withSortType with the
 * stored order. withSortType and withBookmarked return changed copies and leave the original
 * untouched.
 */
package noveldetail

import android.graphics.Color
import app.api.proto.catalog.TitleDetailResponse
import domain.SortType
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.toChapter
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import jp.co.obnoto.mangapark.data.model.SearchCategory
import titledetail.TitleDetailColors
import usecase.SortOrderStore
import usecase.apiResult
import jp.co.obnoto.mangapark.core.common.ApiResult

/** A novel title with its chapters in the reader's order; [theme] holds the colours its rows are drawn in. */
data class NovelTitle(
    val id: Int,
    val code: String,
    val name: String,
    val author: String,
    val description: String,
    val isBookmarked: Boolean,
    val isCompleted: Boolean,
    val category: SearchCategory,
    val theme: TitleDetailColors,
    val chapters: List<Chapter>
) {
    /**
     * The largest chapter id, whatever the list order; 0 when there are no chapters.
     */
    val latestChapterId: Int get() = chapters.maxOfOrNull { it.id } ?: 0
}

/** What the novel title detail shows: the title, its banners, the chapter read last and the order. */
data class NovelTitleDetail(
    val title: NovelTitle,
    val sortType: SortType = SortType.ASC,
    val banners: List<Event> = emptyList(),
    val movieReward: MovieReward? = null,
    val unlockInfo: String? = null,
    val currentChapter: Chapter? = null
) {
    /**
     * Sorts by id, not by index: ids 4,2,7 become 2,4,7 for ASC and 7,4,2 otherwise.
     */
    fun withSortType(sortType: SortType) = copy(
        sortType = sortType,
        title = title.copy(chapters = if (sortType == SortType.ASC) title.chapters.sortedBy { it.id } else title.chapters.sortedByDescending { it.id })
    )

    /**
     * Keeps sortType and the chapter order as they are.
     */
    fun withBookmarked(bookmarked: Boolean) = copy(title = title.copy(isBookmarked = bookmarked))
}

/** A novel title's detail in the order its reader chose. */
class GetNovelTitleDetailUseCase(private val repository: TitleDetailRepository, private val store: SortOrderStore) {
    suspend operator fun invoke(titleId: Int): ApiResult<NovelTitleDetail> = apiResult {
        // withSortType runs for ASC too, because map leaves the chapters in response order rather
        // than sorted by id.
        map(repository.detail(titleId)).withSortType(store.get(titleId))
    }

    /**
     * code holds the share URL. isCompleted and category are fixed to false and GENERAL instead of
     * being read from the response. Color.parseColor throws IllegalArgumentException for an
     * unparsable theme colour.
     */
    private fun map(response: TitleDetailResponse) = NovelTitleDetail(
        NovelTitle(
            id = response.title.id,
            code = response.shareUrl,
            name = response.title.name,
            author = response.title.author,
            description = response.title.description,
            isBookmarked = response.isBookmarked,
            isCompleted = false,
            category = SearchCategory.GENERAL,
            theme = response.theme.run { TitleDetailColors(Color.parseColor(backgroundColor), Color.parseColor(accentColor), Color.parseColor(textColor)) },
            chapters = response.chaptersList.mapIndexed { index, proto -> proto.toChapter().also { it.index = index } }
        )
    )
}
