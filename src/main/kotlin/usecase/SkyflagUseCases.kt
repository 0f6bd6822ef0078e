/*
 * Three use cases for device identity that answer ApiResults. GetTopUseCase registers the device
 * and stores the returned user id under KEY_USER_CODE, which GetUserCodeUseCase then reads back.
 * GetAdvertisingIdUseCase works on its own.
 */
package usecase

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The device's advertising id (play-services-ads-identifier); without Google Play services a Failure. */
class GetAdvertisingIdUseCase(private val context: Context) {
    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on the IO
     * dispatcher.
     */
    suspend operator fun invoke(): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            // A null id becomes an empty string, and the result is still a Success.
            ApiResult.ApiResultSuccess(AdvertisingIdClient.getAdvertisingIdInfo(context).id.orEmpty())
        } catch (e: Exception) {
            // Any Exception, not only a network error, becomes an Unexpected failure.
            ApiResult.ApiResultFailure(ApiError.Unexpected(e))
        }
    }
}

/** The user code this device keeps once the back end has named it (DeviceRepository.register); none (Unregistered) before. */
class GetUserCodeUseCase(private val preferences: SharedPreferences) {
    /**
     * Only a missing key gives Unregistered; a stored empty string is still a Success.
     */
    suspend operator fun invoke(): ApiResult<String> =
        preferences.getString(KEY_USER_CODE, null)?.let { ApiResult.ApiResultSuccess(it) } ?: ApiResult.ApiResultFailure(ApiError.Auth.Unregistered())

    companion object {
        const val KEY_USER_CODE = "user_code"
    }
}

/** The top call (device registration): the user id the back end knows this device by, kept as its user code. */
class GetTopUseCase(private val deviceRepository: DeviceRepository, private val preferences: SharedPreferences) {
    data class Top(val suid: String)

    suspend operator fun invoke(): ApiResult<Top> = withContext(Dispatchers.IO) {
        try {
            val suid = deviceRepository.register().userId
            // The code is stored before the result returns, and apply updates memory at once, so
            // GetUserCodeUseCase sees it right after this call.
            preferences.edit().putString(GetUserCodeUseCase.KEY_USER_CODE, suid).apply()
            ApiResult.ApiResultSuccess(Top(suid))
        } catch (e: StatusRuntimeException) {
            // Only StatusRuntimeException is mapped; any other exception reaches the caller.
            ApiResult.ApiResultFailure(ApiError.from(e))
        }
    }
}
