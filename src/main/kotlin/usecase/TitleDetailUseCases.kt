/*
 * Loads a title's detail and buys chapters, both through apiResult, which runs the blocking
 * repository call on the IO dispatcher and maps gRPC status errors. SortOrderStore keeps each
 * title's chapter order in preferences. GetMangaTitleDetailUseCase reads that order on every load,
 * maps the response into TitleDetailData, and then hands the order to withSortOrder.
 */
package usecase

import android.content.SharedPreferences
import android.graphics.Color
import app.api.proto.catalog.TitleDetailResponse
import domain.SortType
import domain.Tag
import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Sns
import jp.co.obnoto.mangapark.data.model.toChapter
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import jp.co.obnoto.mangapark.model.Volume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sortorder.SortOrderChange
import titledetail.ChapterList
import titledetail.TitleDetailColors
import titledetail.TitleDetailData
import titledetail.TitleDetailTitle
import jp.co.obnoto.mangapark.core.common.ApiResult

/** Runs a blocking API call off the main thread; a failed call becomes a Failure with its ApiError. */
suspend fun <T> apiResult(call: () -> T): ApiResult<T> = withContext(Dispatchers.IO) {
    // The caller suspends while call blocks an IO thread.
    try {
        ApiResult.ApiResultSuccess(call())
    } catch (e: StatusRuntimeException) {
        // Only StatusRuntimeException is mapped; any other exception propagates to the caller.
        ApiResult.ApiResultFailure(ApiError.from(e))
    }
}

/** Each title's chapter order, kept in the app's preferences. */
class SortOrderStore(private val prefs: SharedPreferences) {
    /**
     * The key is the prefix plus the id, so title 42 reads "title_sort_order_42". A missing key
     * reads as ASC.
     */
    fun get(titleId: Int): SortType = SortType.valueOf(prefs.getString(KEY + titleId, SortType.ASC.name)!!)

    /**
     * Writes the enum name, which get turns back into a SortType with valueOf; the latest change
     * for each title wins.
     */
    fun put(change: SortOrderChange) = prefs.edit().putString(KEY + change.titleId, change.sortType.name).apply()

    private companion object {
        const val KEY = "title_sort_order_"
    }
}

/** A title's detail in the order its reader chose; the comic volumes come first, each a section of its own. */
class GetMangaTitleDetailUseCase(private val repository: TitleDetailRepository, private val store: SortOrderStore) {
    suspend fun execute(titleId: Int): ApiResult<TitleDetailData> = apiResult {
        // This read happens inside apiResult, so the preference lookup also runs on IO.
        val sortType = store.get(titleId)
        map(repository.detail(titleId)).withSortOrder(sortType)
    }

    private fun map(response: TitleDetailResponse): TitleDetailData {
        // index is the chapter's position in the server's list, so the third chapter gets 2. It is
        // set before withSortOrder runs, so it keeps that position.
        val chapters: List<Chapter> = response.chaptersList.mapIndexed { index, proto -> proto.toChapter().also { it.index = index } }
        // Volume sections start with no chapters. With two volumes and 30 chapters, chapterList
        // holds three sections: the two empty volume sections, then one section with a null volume
        // that holds all 30 chapters.
        val volumes = response.volumesList.map { ChapterList.Section(Volume(it.id, it.name, it.isLocked), emptyList()) }
        val theme = response.theme
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
        // That is not a StatusRuntimeException, so it leaves apiResult unmapped.
        return TitleDetailData(
            TitleDetailTitle(
                id = response.title.id,
                name = response.title.name,
                author = response.title.author,
                description = response.title.description,
                tags = response.tagsList.map { Tag(it.id, it.name) },
                colors = TitleDetailColors(Color.parseColor(theme.backgroundColor), Color.parseColor(theme.accentColor), Color.parseColor(theme.textColor)),
                chapterList = ChapterList(volumes + ChapterList.Section(null, chapters)),
                isBookmarked = response.isBookmarked,
                bookmarks = response.title.bookmarks,
                sns = Sns(response.title.name, response.shareUrl),
                reviewUrl = response.reviewUrl
            )
        )
    }
}

/** Buys a chapter with coins; the server checks the balance and answers the bought chapter and the balance left. */
class PurchaseChapterUseCase(private val repository: TitleDetailRepository) {
    suspend fun execute(chapterId: Int): ApiResult<Pair<Chapter, Coin>> = apiResult {
        // Maps the response's chapter with toChapter, and its coin counts into Coin(free, bonus,
        // paid).
        repository.purchaseChapter(chapterId).run { chapter.toChapter() to Coin(coin.free, coin.bonus, coin.paid) }
    }
}
