/*
 * Fetches a magazine's titles of one kind through the shared storeListCall, so the call runs on
 * Dispatchers.IO and a gRPC status error arrives as ApiResultFailure.
 */
package jp.co.obnoto.mangapark.domain.usecase.title

import jp.co.obnoto.mangapark.data.model.response.store.TitleIndexResponse
import jp.co.obnoto.mangapark.data.repository.StoreListRepository
import jp.co.obnoto.mangapark.domain.usecase.store.storeListCall
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.data.model.SearchGenre

/** The titles a magazine publishes, of the given kind. */
class GetIndexByMagazineTitleIdUseCase(private val repository: StoreListRepository) {
    /**
     * type is sent as its proto value, not as its name.
     */
    suspend fun execute(id: Int, type: SearchGenre): ApiResult<TitleIndexResponse> =
        storeListCall { TitleIndexResponse.from(repository.magazineTitles(id, type.proto)) }
}
