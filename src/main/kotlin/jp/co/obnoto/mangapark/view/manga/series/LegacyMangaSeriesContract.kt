/*
 * Declares the calls the top shell makes on its series page: telling the page it became the
 * current tab, and asking it to show a given weekday.
 */
package jp.co.obnoto.mangapark.view.manga.series

import jp.co.obnoto.mangapark.data.model.ModelConverter

/** What the top shell asks of its page (LegacyTopActivity casts the page to View). */
interface LegacyMangaSeriesContract {
    interface View {
        /** The page became the shell's current tab. */
        fun onSelected()

        /** Shows the series of [series]'s weekday. */
        fun selectDay(series: ModelConverter)
    }
}
