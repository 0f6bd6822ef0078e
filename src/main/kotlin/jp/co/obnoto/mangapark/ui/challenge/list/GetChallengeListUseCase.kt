/*
 * Loads the challenges on the IO dispatcher and maps each protocol message to a Challenge.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import jp.co.obnoto.mangapark.data.repository.ChallengeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** The reader's challenges; a failed load shows none (the list reloads on the next resume). */
class GetChallengeListUseCase(private val repository: ChallengeRepository) {
    suspend fun execute(): ChallengeListState = withContext(Dispatchers.IO) {
        // Only gRPC status failures are caught; they are logged and become an empty list, while
        // other exceptions propagate.
        try {
            ChallengeListState(repository.list().map { Challenge.create(it) })
        } catch (e: io.grpc.StatusRuntimeException) {
            Timber.d("challenge list: %s", e.message)
            ChallengeListState(emptyList())
        }
    }
}
