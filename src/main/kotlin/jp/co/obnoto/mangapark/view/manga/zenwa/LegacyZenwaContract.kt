/*
 * Contract between the top shell and its zenwa page: a single callback when the page's tab is
 * selected.
 */
package jp.co.obnoto.mangapark.view.manga.zenwa

/** What the top shell asks of its page (LegacyTopActivity casts the page to View). */
interface LegacyZenwaContract {
    interface View {
        /** The page became the shell's current tab. */
        fun onSelected()
    }
}
