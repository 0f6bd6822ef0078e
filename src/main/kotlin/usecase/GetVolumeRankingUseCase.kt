/*
 * Fetches one page of the volume ranking inside storeListCall, which yields the ApiResult, and
 * copies each entry into a Volume.
 */
package usecase

import jp.co.obnoto.mangapark.data.repository.StoreListRepository
import jp.co.obnoto.mangapark.domain.usecase.store.storeListCall
import jp.co.obnoto.mangapark.model.Volume
import rankinglist.VolumeRankingPage
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The store's best-selling volumes. */
class GetVolumeRankingUseCase(private val repository: StoreListRepository) {
    suspend operator fun invoke(): ApiResult<VolumeRankingPage> = storeListCall {
        repository.volumeRanking().run {
            // Entry order is kept, and page and isLastPage are copied from the response unchanged.
            VolumeRankingPage(
                volumesList.map { Volume(it.id, it.name, it.isPurchased, it.thumbnailUrl, it.isFree) },
                page,
                isLastPage
            )
        }
    }
}
