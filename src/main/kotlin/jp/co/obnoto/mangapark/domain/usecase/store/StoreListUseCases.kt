/*
 * storeListCall moves each blocking StoreListRepository call to Dispatchers.IO and returns an
 * ApiResult. The use cases here and in other packages share it, so each use case only picks the
 * repository call and the response converter.
 */
package jp.co.obnoto.mangapark.domain.usecase.store

import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.api.response.StoreIssueListResponse
import jp.co.obnoto.mangapark.data.model.response.store.TitleIndexResponse
import jp.co.obnoto.mangapark.data.model.response.store.VolumeIndexResponse
import jp.co.obnoto.mangapark.data.repository.StoreListRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import jp.co.obnoto.mangapark.core.common.ApiResult

/** Runs a blocking store-list call off the main thread; a failed call becomes a failure with its ApiError. */
suspend fun <T> storeListCall(call: () -> T): ApiResult<T> = withContext(Dispatchers.IO) {
    try {
        // call() includes the conversion, so the conversion also runs on the IO dispatcher.
        ApiResult.ApiResultSuccess(call())
    } catch (e: StatusRuntimeException) {
        // Only StatusRuntimeException is caught. Any other exception, cancellation included,
        // propagates to the caller.
        ApiResult.ApiResultFailure(ApiError.from(e))
    }
}

/** The titles of a store tag. */
class GetComicIndexByTagUseCase(private val repository: StoreListRepository) {
    suspend fun execute(param: Int): ApiResult<TitleIndexResponse> =
        storeListCall { TitleIndexResponse.from(repository.titlesByTag(param)) }
}

class GetComicIndexByLastUpdatedUseCase(private val repository: StoreListRepository) {
    suspend fun execute(): ApiResult<VolumeIndexResponse> =
        storeListCall { VolumeIndexResponse.from(repository.lastUpdatedVolumes()) }
}

class GetMagazineIndexByLastUpdatedUseCase(private val repository: StoreListRepository) {
    suspend fun execute(): ApiResult<StoreIssueListResponse> =
        storeListCall { StoreIssueListResponse.from(repository.lastUpdatedIssues()) }
}
