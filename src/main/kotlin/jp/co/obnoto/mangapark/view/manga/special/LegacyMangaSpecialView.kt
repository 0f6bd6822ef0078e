/*
 * Declares the two sides of the special page. The presenter calls the view to show refreshing, a
 * first load, an item update, a failure or a title detail. The view and its list call the
 * presenter to load a special by id, reload with an action code, open a title and toggle a
 * favourite.
 */
package jp.co.obnoto.mangapark.view.manga.special

import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.MangaSpecialItem

/** The special page as MangaSpecialPresenter drives it (LegacyMangaSpecialActivity). */
interface LegacyMangaSpecialView {
    fun showRefreshView(isLoading: Boolean)
    fun specialLoadSuccess(viewData: MangaSpecialItem)
    fun updateSpecialItem(viewData: MangaSpecialItem)
    fun specialLoadFailure(exception: StatusRuntimeException)
    fun openTitleDetail(titleGenre: TitleGenre, titleId: Int)
}

/** What the special page and its list call on the presenter. */
interface MangaSpecialPresenter2 {
    fun loadSpecial(specialId: Int)
    fun reload(actionCode: Int)
    fun openTitleDetail(titleGenre: TitleGenre, titleId: Int)
    fun toggleFavorite(title: TitleIndex)
}
