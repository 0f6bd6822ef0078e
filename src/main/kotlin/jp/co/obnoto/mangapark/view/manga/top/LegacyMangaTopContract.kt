/*
 * Declares the call the top shell makes on its manga top page when the shell's window gains or
 * loses focus.
 */
package jp.co.obnoto.mangapark.view.manga.top

/** What the top shell asks of the manga top page (LegacyTopActivity casts the page to View). */
interface LegacyMangaTopContract {
    interface View {
        /** The shell's window gained or lost focus. */
        fun onWindowFocusChanged(hasFocus: Boolean)
    }
}
