/*
 * The places the read log can send the reader; every title destination carries the id of the title
 * to open, and Top carries nothing.
 */
package jp.co.obnoto.mangapark.ui.top.read_log

/** Where the read log leads (ReadLogViewModel.navigationEvents). */
sealed class NavigationEvent {
    object Top : NavigationEvent()
    data class OpenManga(val titleId: Int) : NavigationEvent()
    data class OpenNovel(val titleId: Int) : NavigationEvent()
    data class OpenLab(val titleId: Int) : NavigationEvent()
}
