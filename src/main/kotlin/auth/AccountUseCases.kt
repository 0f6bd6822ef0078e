package auth

import jp.co.obnoto.mangapark.data.repository.AccountRepository
import setting.ProfileIndex
import jp.co.obnoto.mangapark.core.common.ApiResult

/** Signs this device in with an e-mail address and password. */
class LoginUseCase(private val accountRepository: AccountRepository) {
    suspend fun execute(email: String, password: String): ApiResult<ProfileIndex> =
        accountRepository.login(email, password)
}

/** Asks for a sign-up mail to [email]. */
class RegisterEmailUseCase(private val accountRepository: AccountRepository) {
    suspend fun execute(email: String): ApiResult<ProfileIndex> = accountRepository.registerEmail(email)
}

/** Closes the signed-in account; its devices are signed out. */
class CloseAccountUseCase(private val accountRepository: AccountRepository) {
    suspend fun execute(): ApiResult<ProfileIndex> = accountRepository.closeAccount()
}
