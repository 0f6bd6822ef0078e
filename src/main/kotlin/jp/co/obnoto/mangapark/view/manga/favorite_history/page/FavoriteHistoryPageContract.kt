/*
 * Declares the two sides of a bookshelf page. The contract is what the page calls on its
 * presenter, and the view is what the presenter calls back. Rows are identified by their position
 * in the list last shown, so removeHistory and removeBookmark pair with removeItem. Titles open
 * either by genre and id or by id and name.
 */
package jp.co.obnoto.mangapark.view.manga.favorite_history.page

import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity.FavoriteHistoryMode
import network.api.model.TitleIndexList

/** What a bookshelf page asks of its presenter (FavoriteHistoryPagePresenter). */
interface FavoriteHistoryPageContract {
    fun switchMode(mode: FavoriteHistoryMode)
    fun showMode(mode: FavoriteHistoryMode)
    fun showItem(position: Int)
    fun removeHistory(position: Int)
    fun removeBookmark(position: Int)
    fun openTitle(genreId: Int, titleName: String)
    fun openTitleIndex(titleIndex: TitleIndex)
}

/** A bookshelf page as its presenter drives it (FavoriteHistoryPageFragment). */
interface FavoriteHistoryPageView {
    fun setLoading(loading: Boolean)
    fun showTitles(titles: List<TitleIndex>)
    fun showPurchased(purchased: TitleIndexList)
    fun showError(e: StatusRuntimeException)
    fun removeItem(position: Int)
    /**
     * The two navigateToTitle overloads lead to different screens. The genre overload opens title
     * detail, and the name overload opens the purchased volumes list.
     */
    fun navigateToTitle(genre: TitleGenre, titleId: Int)
    fun navigateToTitle(titleId: Int, titleName: String)
}
