/*
 * Both sides of a keyword or same-author result page. The fragment asks the presenter to search
 * and reports title taps. The presenter answers by toggling loading, handing over results and
 * opening a title by its genre.
 */
package jp.co.obnoto.mangapark.view.search.new_result.page

import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab

/** What a keyword or same-author result page asks of its presenter (NewSearchResultPagePresenter). */
interface NewSearchResultPagePresenterContract {
    /**
     * Receives the fragment's arguments exactly as they were stored when the page was created.
     */
    fun search(tab: SearchTab, legacySearchMode: LegacySearchMode, keyword: String, titleId: Int)
    fun onTitleClicked(titleId: Int, titleGenre: TitleGenre)
}

/** A keyword or same-author result page as its presenter drives it (NewSearchResultPageFragment). */
interface NewSearchResultPageView {
    fun setLoadingIndicator(active: Boolean)
    fun showResults(titles: List<TitleIndex>)
    /**
     * Each open method opens the title's detail screen with the matching genre.
     */
    fun openManga(titleId: Int)
    fun openComic(titleId: Int)
    fun openMagazine(titleId: Int)
    fun openLab(titleId: Int)
    fun openNovel(titleId: Int)
}
