/*
 * Saves a title's chapter order to SortOrderStore on the IO dispatcher. The title detail use cases
 * read it back with store.get when they load.
 */
package sortorder

import domain.SortType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import usecase.SortOrderStore

/** A title's chosen chapter order, kept on the device. */
data class SortOrderChange(val titleId: Int, val sortType: SortType)

/** Keeps a title's chosen chapter order. */
class InsertOrUpdateSortOrderUseCase(private val store: SortOrderStore) {
    /**
     * The whole change goes to store.put; whether it inserts or updates is left to the store.
     */
    suspend fun execute(change: SortOrderChange) = withContext(Dispatchers.IO) { store.put(change) }
}
