package auth

import jp.co.obnoto.mangapark.data.repository.AccountRepository
import setting.ProfileIndex
import jp.co.obnoto.mangapark.core.common.ApiResult

class LogoutUseCase(private val accountRepository: AccountRepository) {
    suspend fun execute(): ApiResult<ProfileIndex> = accountRepository.logout()
}
