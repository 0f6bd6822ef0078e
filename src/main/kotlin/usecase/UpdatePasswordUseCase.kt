/*
 * Forwards the password change to the repository and turns a permission-denied failure into a
 * field error; every other result passes through.
 */
package usecase

import io.grpc.Status
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import setting.ProfileIndex
import jp.co.obnoto.mangapark.core.common.ApiResult

/** Changes the signed-in account's password; a wrong current password is ApiError.Field.Current. */
class UpdatePasswordUseCase(private val accountRepository: AccountRepository) {
    /**
     * gRPC's PERMISSION_DENIED has code 7. A Failure whose error code equals it is replaced, while
     * any other Failure and every Success are returned unchanged.
     */
    suspend fun execute(currentPassword: String, newPassword: String): ApiResult<ProfileIndex> =
        when (val result = accountRepository.updatePassword(currentPassword, newPassword)) {
            is ApiResult.Failure ->
                if (result.error.code == Status.Code.PERMISSION_DENIED.value()) ApiResult.ApiResultFailure(ApiError.Field.Current())
                else result
            is ApiResult.Success -> result
        }
}
