/*
 * Wraps a single repository call in storeListCall, which yields an ApiResult, and turns the raw
 * answer into a TitleIndexResponse before wrapping. As an operator invoke, the use case is called
 * like a function: useCase().
 */
package storeusecase

import jp.co.obnoto.mangapark.data.model.response.store.TitleIndexResponse
import jp.co.obnoto.mangapark.data.repository.StoreSaleListsRepository
import jp.co.obnoto.mangapark.domain.usecase.store.storeListCall
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The titles with a volume the reader has not bought, the newest update first. */
class GetUnPurchasedComicIndexByLastUpdatedUseCase(private val repository: StoreSaleListsRepository) {
    suspend operator fun invoke(): ApiResult<TitleIndexResponse> =
        storeListCall { TitleIndexResponse.from(repository.unPurchasedUpdatedTitles()) }
}
