/*
 * Fetches the tutorial's recommended titles with a blocking gRPC call and records the last list in
 * TutorialTitle.latest. Separately, it loads one title's detail and keeps only its chapters.
 */
package tutorial

import app.api.proto.tutorialad.TutorialTitleServiceGrpc
import app.api.proto.tutorialad.TutorialTitlesRequest
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import usecase.GetMangaTitleDetailUseCase
import usecase.SortOrderStore
import usecase.apiResult
import jp.co.obnoto.mangapark.core.common.ApiResult
import javax.inject.Inject

/** A tutorial title's chapters. */
data class TutorialTitleChapters(val chapters: List<Chapter>)

/** The titles the tutorial recommends (a list the server keeps per target), and a title's chapters. */
class GetTutorialTitlesUseCase @Inject constructor(
    private val apiClient: ApiClient,
    repository: TitleDetailRepository,
    sortOrders: SortOrderStore
) {
    /**
     * Built here from the injected repository and sort store instead of being injected itself.
     */
    private val getTitleDetail = GetMangaTitleDetailUseCase(repository, sortOrders)

    suspend operator fun invoke(target: TitleSelection): ApiResult<List<TutorialTitle>> = apiResult {
        // Each call makes a new stub with the client's fixed deadline. latest is set only after
        // every title is mapped, so a call that throws leaves it as it was.
        TutorialTitleServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getTutorialTitles(TutorialTitlesRequest.newBuilder().setTarget(target.target).build())
            .titlesList.map { TutorialTitle(TutorialTitle.Item(it.key), TitleIndex.create(it.title)) }
            .also { TutorialTitle.latest = it }
    }

    /**
     * Flattens all chapter sections into one list; a failure passes its error on unchanged.
     */
    suspend fun execute(title: TitleIndex): ApiResult<TutorialTitleChapters> =
        when (val detail = getTitleDetail.execute(title.id)) {
            is ApiResult.Success -> ApiResult.ApiResultSuccess(TutorialTitleChapters(detail.value.title.chapterList.chapters))
            is ApiResult.Failure -> ApiResult.ApiResultFailure(detail.error)
        }
}
