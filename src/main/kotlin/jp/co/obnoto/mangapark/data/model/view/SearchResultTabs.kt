/*
 * Keeps every title a search found in one list and derives each tab's list on demand. page filters
 * the items by the genre of the tab at that position and returns a new SearchResultTabs, so each
 * page's count comes from the same full list.
 */
package jp.co.obnoto.mangapark.data.model.view

import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab
import network.api.model.TitleIndexList

/**
 * The titles a category, genre or zenwa search found, shown one tab per genre.
 */
data class SearchResultTabs(val items: List<TitleIndex>) {

    /** A tab of a category, genre or zenwa search result; [index] is the page's index. */
    enum class SearchResultTab(val index: Int, val genre: TitleGenre) {
        /**
         * page reads values()[index], so declaration order must match index: MANGA first, COMIC
         * second, LAB third. An index outside 0..2 throws ArrayIndexOutOfBoundsException.
         */
        MANGA(0, TitleGenre.MANGA),
        COMIC(1, TitleGenre.COMIC),
        LAB(2, TitleGenre.LAB)
    }

    /** The titles of the tab at [index]. */
    fun page(index: Int): SearchResultTabs =
        SearchResultTabs(items.filter { it.genre == SearchResultTab.values()[index].genre })

    /** Told each page's result count, to show it in the tab. */
    interface TabTitleListener {
        // Takes a SearchTab, not a SearchResultTab, so callers map between the two themselves.
        fun setTabTitle(titleCount: Int, tab: SearchTab)
    }

    companion object {
        /**
         * Titles keep the response's order; the genre split happens only in page.
         */
        fun getSearchResultTabs(response: TitleIndexList) = SearchResultTabs(response.titlesList.map(TitleIndex::create))
    }
}
