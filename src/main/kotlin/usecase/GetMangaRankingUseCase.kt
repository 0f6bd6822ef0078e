/*
 * Loads one ranking by its target's id and maps each entry to a TitleIndex, keeping the order of
 * the response.
 */
package usecase

import domain.RankingTarget
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import timber.log.Timber

/** The titles of one ranking, best first; a failed call is an empty ranking (the page shows none). */
class GetMangaRankingUseCase(private val repository: TitleDetailRepository) {
    /**
     * apiResult turns only a StatusRuntimeException into a Failure. That Failure is logged at
     * debug level together with the target, and then becomes an empty list.
     */
    suspend fun execute(target: RankingTarget): List<TitleIndex> =
        when (val result = apiResult { repository.ranking(target.id).titlesList.map(TitleIndex::create) }) {
            is jp.co.obnoto.mangapark.core.common.ApiResult.Success -> result.value
            is jp.co.obnoto.mangapark.core.common.ApiResult.Failure -> emptyList<TitleIndex>().also { Timber.d(result.error, "ranking %s", target) }
        }
}
