/*
 * Loads the zenwa tab's index through apiCall and turns each item into one of two ZenwaItem kinds.
 * A Failure is not passed on; its error message is logged at debug level.
 */
package storeusecase

import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.domain.usecase.volume.apiCall
import jp.co.obnoto.mangapark.repository.grpc.TabsRepository
import jp.co.obnoto.mangapark.ui.zenwa.ZenwaItem
import timber.log.Timber

/** The zenwa tab's titles; a failed load gives an empty list (the page then shows its retry). */
class GetZenkanIndexUseCase(private val repository: TabsRepository) {
    suspend operator fun invoke(): List<ZenwaItem> =
        when (val result = apiCall { repository.zenwaIndex().itemsList }) {
            is Result.Success -> result.value.map {
                // Renewal items keep their number; every other item becomes a Top item, which
                // carries only id, title and thumbnail.
                if (it.isRenewal) ZenwaItem.Renewal(it.id, it.title, it.thumbnailUrl, it.number)
                else ZenwaItem.Top(it.id, it.title, it.thumbnailUrl)
            }
            is Result.Failure -> emptyList<ZenwaItem>().also { _ -> Timber.d("zenwa index: %s", result.error.message) }
        }
}
