/*
 * Implemented by SeiyuRadioFragmentHolder, whose onSelected is empty.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.top

/** What the top shell asks of its page (LegacyTopActivity casts the page to View). */
interface SeiyuRadioTopContract {
    interface View {
        /** The page became the shell's current tab. */
        fun onSelected()
    }
}
