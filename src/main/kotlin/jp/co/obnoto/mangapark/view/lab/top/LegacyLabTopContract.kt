/*
 * Gives the top shell its single call into the lab page, made on tab selection.
 */
package jp.co.obnoto.mangapark.view.lab.top

/** What the top shell asks of its page (LegacyTopActivity casts the page to View). */
interface LegacyLabTopContract {
    interface View {
        /** The page became the shell's current tab. */
        fun onSelected()
    }
}
