/*
 * Reads and updates safety mode through AccountRepository. SafetyMode is an immutable flag, and
 * withEnabled returns a changed copy.
 */
package settings

import jp.co.obnoto.mangapark.data.repository.AccountRepository

/** Safety mode (the home setting that hides mature titles), kept by the server per device. */
data class SafetyMode(val isEnabled: Boolean) {
    fun withEnabled(enabled: Boolean) = copy(isEnabled = enabled)
}

class GetSafetyModeUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke() = repository.getSafetyMode()
}

class UpdateSafetyModeUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke(enabled: Boolean) = repository.updateSafetyMode(enabled)
}
