/*
 * Converts every title of a TitleIndexList with TitleIndex.create, keeping the response's order;
 * an empty list gives an empty result.
 */
package jp.co.obnoto.mangapark.data.model.view.search.result

import jp.co.obnoto.mangapark.data.model.TitleIndex
import network.api.model.TitleIndexList

/** Maps a search's answer onto the titles a result page shows. */
object SearchResultMapper {
    fun map(response: TitleIndexList): List<TitleIndex> = response.titlesList.map(TitleIndex::create)
}
