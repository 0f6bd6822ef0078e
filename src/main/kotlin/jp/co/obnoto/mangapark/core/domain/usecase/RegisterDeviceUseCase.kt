/*
 * Runs the repository's registration on the IO dispatcher and wraps the answer in Result. Only a
 * StatusRuntimeException becomes a Failure, through ApiError.from; any other exception,
 * cancellation included, reaches the caller.
 */
package jp.co.obnoto.mangapark.core.domain.usecase

import com.mangapark.boot.Boot
import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Registers this device at start; the answer carries the notice and the top's values. */
class RegisterDeviceUseCase(private val deviceRepository: DeviceRepository) {
    suspend fun execute(): Result<Boot.BootResponseV2> = withContext(Dispatchers.IO) {
        try {
            Result.Success(deviceRepository.register())
        } catch (e: StatusRuntimeException) {
            Result.Failure(ApiError.from(e))
        }
    }
}
