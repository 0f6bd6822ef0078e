/*
 * Fetches a novel chapter from NovelRepository by chapter id and builds NovelChapterContent inside
 * apiResult. movieReward and billingItem are left at null. The neighbouring chapters are included
 * only when the response flags them as present.
 */
package novelviewer

import jp.co.obnoto.mangapark.data.model.Sns
import jp.co.obnoto.mangapark.data.model.toChapter
import jp.co.obnoto.mangapark.data.repository.NovelRepository
import jp.co.obnoto.mangapark.model.request.NovelChapterViewerRequest
import novelcontent.NovelChapterContent
import novelcontent.NovelTitleIndex
import usecase.apiResult
import jp.co.obnoto.mangapark.core.common.ApiResult
import javax.inject.Inject

/** Opens a novel chapter: its text pages and the chapters before and after it. */
class GetNovelViewerViewUseCase @Inject constructor(private val repository: NovelRepository) {
    suspend fun execute(request: NovelChapterViewerRequest): ApiResult<NovelChapterContent> = apiResult {
        // Only chapterId is read from the request.
        val response = repository.viewer(request.chapterId)
        NovelChapterContent(
            titleIndex = NovelTitleIndex(response.title.id, response.title.name),
            currentChapter = response.chapter.toChapter(),
            previousChapter = response.previousChapter.takeIf { response.hasPreviousChapter() }?.toChapter(),
            nextChapter = response.nextChapter.takeIf { response.hasNextChapter() }?.toChapter(),
            pages = response.pagesList,
            sns = Sns("${response.title.name} ${response.chapter.name}", response.shareUrl)
        )
    }
}
