/*
 * Use cases for the store tab: one loads the index on the IO dispatcher and turns gRPC status
 * errors into an ApiError failure, the other returns a layout config without any call.
 */
package storeusecase

import entity.StoreConfig
import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.repository.StoreRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storetop.Store
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The store tab's index from the API. */
class StoreIndexUseCase(private val repository: StoreRepository) {
    suspend operator fun invoke(): ApiResult<Store> = withContext(Dispatchers.IO) {
        try {
            ApiResult.ApiResultSuccess(Store.create(repository.index()))
        } catch (e: StatusRuntimeException) {
            // Only gRPC status errors become a failure; any other exception reaches the caller.
            ApiResult.ApiResultFailure(ApiError.from(e))
        }
    }
}

/**
 * The store layout of the reader's A/B-test group. The A/B-test service is not rebuilt (like
 * analytics): every reader is in the default group.
 */
class StoreConfigUseCase {
    /**
     * Always a success holding a default StoreConfig.
     */
    suspend operator fun invoke(): ApiResult<StoreConfig> = ApiResult.ApiResultSuccess(StoreConfig())
}
