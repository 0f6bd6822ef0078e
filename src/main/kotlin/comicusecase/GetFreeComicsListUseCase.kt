package comicusecase

import jp.co.obnoto.mangapark.data.model.response.store.ComicIndexResponse
import jp.co.obnoto.mangapark.data.repository.StoreSaleListsRepository
import jp.co.obnoto.mangapark.domain.usecase.store.storeListCall
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The titles with a volume to read free. */
class GetFreeComicsListUseCase(private val repository: StoreSaleListsRepository) {
    suspend fun execute(): ApiResult<ComicIndexResponse> =
        storeListCall { ComicIndexResponse.from(repository.freeComics()) }
}
