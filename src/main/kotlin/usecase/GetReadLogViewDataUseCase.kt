/*
 * Reads the history, maps it to TitleIndex, and narrows it by badge type according to the filter.
 */
package usecase

import filter.FilterType
import jp.co.obnoto.mangapark.data.model.TitleBadge
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.domain.repository.LegacyHistoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject

/**
 * The read log: the titles read, last read first. UNREAD keeps the titles with a new chapter
 * (badge NEW), UPDATE those updated since (badge UPDATE); none or ALL keeps every title. A failed
 * call leaves the log empty.
 */
class GetReadLogViewDataUseCase @Inject constructor(private val repository: LegacyHistoryRepository) {
    /**
     * blockingGet blocks the thread it runs on, so the whole read runs on the IO dispatcher.
     */
    suspend fun execute(filter: FilterType?): List<TitleIndex> = withContext(Dispatchers.IO) {
        // runCatching turns any failure, in the call or in the mapping, into an empty list.
        val titles = runCatching { repository.getIndexByLastRead().blockingGet().titlesList.map { TitleIndex.create(it) } }.getOrDefault(emptyList())
        // Filtering keeps the repository's order. For example, badges NEW, UPDATE, NEW give two
        // titles for UNREAD, one for UPDATE and all three for ALL or null.
        when (filter) {
            FilterType.UNREAD -> titles.filter { it.badge.type == TitleBadge.BadgeType.NEW }
            FilterType.UPDATE -> titles.filter { it.badge.type == TitleBadge.BadgeType.UPDATE }
            FilterType.ALL, null -> titles
        }
    }
}
