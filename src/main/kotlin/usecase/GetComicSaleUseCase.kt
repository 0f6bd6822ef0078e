/*
 * Fetches the time-sale comics from the repository, converts them with ComicIndexResponse.from,
 * and lets storeListCall turn the call into an ApiResult.
 */
package usecase

import jp.co.obnoto.mangapark.data.model.response.store.ComicIndexResponse
import jp.co.obnoto.mangapark.data.repository.StoreSaleListsRepository
import jp.co.obnoto.mangapark.domain.usecase.store.storeListCall
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The titles on a time sale that has not ended. */
class GetComicSaleUseCase(private val repository: StoreSaleListsRepository) {
    suspend operator fun invoke(): ApiResult<ComicIndexResponse> =
        storeListCall { ComicIndexResponse.from(repository.timeSaleComics()) }
}
