package jp.co.obnoto.mangapark.data.model.view

import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab

/** The tabs of the search results (clusters §33: one home for the SearchResultTabs names). */
object SearchResultTabs {

    /** A tab of a category, genre or zenwa search result; [index] is the page's index. */
    enum class SearchResultTab(val index: Int) {
        MANGA(0),
        COMIC(1),
        LAB(2)
    }

    /** Told each page's result count, to show it in the tab. */
    interface TabTitleListener {
        fun setTabTitle(titleCount: Int, tab: SearchTab)
    }
}
