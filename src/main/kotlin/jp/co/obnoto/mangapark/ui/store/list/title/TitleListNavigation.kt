/*
 * Default leads nowhere; OpenTitleDetail makes TitleListFragment open the title.
 */
package jp.co.obnoto.mangapark.ui.store.list.title

/** Where the titles-by-tag list goes next. */
sealed class TitleListNavigation {
    object Default : TitleListNavigation()
    data class OpenTitleDetail(val titleId: Int) : TitleListNavigation()
}
