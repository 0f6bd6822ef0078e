/*
 * Reuses the radio episode row and replaces only its price text for voice dramas.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import android.view.View
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.model.Colors2

/** The player's next voice-drama episode; one that can be played next says so instead of a price. */
class VoiceDramaDetailItemModel(chapter: Chapter, colors: Colors2, private val canPlayNext: Boolean) :
    RadioDetailItemModel(chapter, colors) {

    /**
     * When canPlayNext is false, the radio rule applies: empty for FREE, the coin price otherwise.
     */
    override fun priceText(view: View): String =
        if (canPlayNext) view.context.getString(R.string.radio_listen_drama) else super.priceText(view)
}
