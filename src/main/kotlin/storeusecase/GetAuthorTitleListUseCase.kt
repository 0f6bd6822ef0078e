/*
 * Requests the author's titles for a title id with the kind's proto value and maps each entry
 * through TitleIndex.create. storeListCall wraps the request, and valueOrNull then unwraps its
 * result.
 */
package storeusecase

import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.repository.StoreListRepository
import jp.co.obnoto.mangapark.domain.usecase.store.storeListCall
import jp.co.obnoto.mangapark.core.common.valueOrNull
import jp.co.obnoto.mangapark.data.model.SearchGenre

/** The other titles of a title's author, of the given kind; null when the list can't be had. */
class GetAuthorTitleListUseCase(private val repository: StoreListRepository) {
    suspend fun execute(titleId: Int, contentType: SearchGenre): List<TitleIndex>? =
        storeListCall { repository.authorTitles(titleId, contentType.proto).titlesList.map(TitleIndex::create) }.valueOrNull
}
