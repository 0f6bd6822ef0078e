package comicusecase

import jp.co.obnoto.mangapark.data.model.response.store.ComicIndexResponse
import jp.co.obnoto.mangapark.data.repository.StoreLists2Repository
import jp.co.obnoto.mangapark.domain.usecase.store.storeListCall
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The titles with a volume to read free. */
class GetFreeComicsListUseCase(private val repository: StoreLists2Repository) {
    suspend fun execute(): ApiResult<ComicIndexResponse> =
        storeListCall { ComicIndexResponse.from(repository.freeComics()) }
}
