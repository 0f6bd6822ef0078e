package jp.co.obnoto.mangapark.domain.repository

import io.reactivex.Observable
import jp.co.obnoto.mangapark.data.model.SortType
import network.api.model.TitleIndexList

/** Title lists by what the titles are (view/search/result: the zenwa search). */
class TitleRepository(private val legacyMangaRepository: LegacyMangaRepository) {

    /** The titles free to read in full and the finished ones. */
    fun getZenkanAndEndIndex(sortType: SortType): Observable<TitleIndexList> =
        legacyMangaRepository.search { setZenkanAndEnd(true).setSort(sortType.name) }
}
