/*
 * Converts the lab tab response into the lists the tab draws. Banners are copied as they are and
 * the ranking keeps every title. The pickup and each category keep only their first two titles, as
 * a nullable pair.
 */
package jp.co.obnoto.mangapark.data.model.response.lab

import jp.co.obnoto.mangapark.data.model.TitleIndex
import api.proto.tabs.LabIndexResponse as ApiLabIndexResponse

/** A lab title in the lab tab's lists. */
data class LabTitleIndex(val titleIndex: TitleIndex)

/** A banner of the lab tab: its image and the address a tap opens. */
data class LabBanner(val id: Int, val imageUrl: String, val url: String)

/** A lab category with the two titles the tab shows of it (either may be absent). */
data class LabCategory(val id: Int, val title: String, val titles: Pair<LabTitleIndex?, LabTitleIndex?>)

/** The lab tab: banners, two picked-up titles, the ranking and the categories. */
data class LabIndexResponse(
    val banners: List<LabBanner>,
    val pickup: Pair<LabTitleIndex?, LabTitleIndex?>,
    val ranking: List<LabTitleIndex>,
    val categories: List<LabCategory>
) {
    companion object {
        /**
         * Wraps the first two entries in LabTitleIndex, with null for a missing one: one title
         * gives (t, null), none gives (null, null), and a third title is dropped.
         */
        private fun List<app.api.proto.ApiTitleIndex>.firstTwo() =
            getOrNull(0)?.let { LabTitleIndex(TitleIndex.create(it)) } to getOrNull(1)?.let { LabTitleIndex(TitleIndex.create(it)) }

        /**
         * Each category keeps its id and title, and its titles go through firstTwo.
         */
        fun create(response: ApiLabIndexResponse) = LabIndexResponse(
            banners = response.bannersList.map { LabBanner(it.id, it.imageUrl, it.url) },
            pickup = response.pickupList.firstTwo(),
            ranking = response.rankingList.map { LabTitleIndex(TitleIndex.create(it)) },
            categories = response.categoriesList.map { LabCategory(it.id, it.title, it.titlesList.firstTwo()) }
        )
    }
}
