/*
 * Reads the user code that GetTopUseCase stores, and wraps it as a UserId.
 */
package usecase

import android.content.SharedPreferences
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The user id the back end knows this device by (the user code kept at device registration). */
class GetUserIdUseCase(private val preferences: SharedPreferences) {
    data class UserId(val userId: String)

    /**
     * Always a Success: a missing code gives an empty id, where GetUserCodeUseCase would give
     * Unregistered.
     */
    suspend operator fun invoke(): ApiResult<UserId> =
        ApiResult.ApiResultSuccess(UserId(preferences.getString(GetUserCodeUseCase.KEY_USER_CODE, null).orEmpty()))
}
