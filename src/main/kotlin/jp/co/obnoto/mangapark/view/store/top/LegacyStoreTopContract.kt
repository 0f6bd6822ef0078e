/*
 * Implemented by StoreFragmentHolder, which loads the store the first time the tab is shown.
 */
package jp.co.obnoto.mangapark.view.store.top

/** What the top shell asks of its page (LegacyTopActivity casts the page to View). */
interface LegacyStoreTopContract {
    interface View {
        /** The page became the shell's current tab. */
        fun onSelected()
    }
}
