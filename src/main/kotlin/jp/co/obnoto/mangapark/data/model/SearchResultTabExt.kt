/*
 * Gives each search result tab its string resource; the when has no else, so a new tab will not
 * compile until it is mapped here.
 */
package jp.co.obnoto.mangapark.data.model

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs.SearchResultTab

/** The tab's title. */
fun SearchResultTab.titleResId(): Int = when (this) {
    SearchResultTab.MANGA -> R.string.search_tab_manga
    SearchResultTab.COMIC -> R.string.search_tab_comic
    SearchResultTab.LAB -> R.string.search_tab_lab
}
