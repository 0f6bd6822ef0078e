/*
 * Wraps one series tab's titles. fromResponse maps every title of an UpdateDayIndex through
 * TitleIndex.create in the response's order, so an empty response gives an empty tab.
 */
package jp.co.obnoto.mangapark.data.model.view

import api.proto.mangatop.UpdateDayIndex
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** The titles of one series tab (a weekday, or every day). */
data class MangaSeriesData(val titleIndexes: List<TitleIndex>) {
    companion object {
        fun fromResponse(response: UpdateDayIndex) = MangaSeriesData(response.titlesList.map(TitleIndex::create))
    }
}
