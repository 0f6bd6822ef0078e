package information

import jp.co.obnoto.mangapark.data.repository.AccountRepository
import jp.co.obnoto.mangapark.core.common.ApiResult

class GetHasUnreadInformationUseCase(private val accountRepository: AccountRepository) {
    suspend fun execute(): ApiResult<Boolean> = accountRepository.hasUnreadInformation()
}
