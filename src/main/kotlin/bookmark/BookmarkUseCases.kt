package bookmark

import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import usecase.apiResult
import jp.co.obnoto.mangapark.core.common.ApiResult

/** Bookmarks a title on the server; the answer is the title's new bookmark state. */
class AddBookmarkUseCase(private val repository: TitleDetailRepository) {
    suspend fun execute(titleId: Int): ApiResult<Boolean> = apiResult { repository.addBookmark(titleId) }
}

class DeleteBookmarkUseCase(private val repository: TitleDetailRepository) {
    suspend fun execute(titleId: Int): ApiResult<Boolean> = apiResult { repository.deleteBookmark(titleId) }
}
