/*
 * Groups a manga top section's ranking pages; rankings is another name for items, and each page
 * keeps its titles in the order given.
 */
package jp.co.obnoto.mangapark.data.model

import app.shared.api.model.ranking.type.RankingGender

/** The manga top's ranking section: one page of titles per audience, in rank order. */
data class RankingData(
    val name: String,
    val items: List<RankingItem>
) {
    val rankings: List<RankingItem> get() = items

    data class RankingItem(
        val name: String,
        val gender: RankingGender,
        val titles: List<TitleIndex>
    )
}
