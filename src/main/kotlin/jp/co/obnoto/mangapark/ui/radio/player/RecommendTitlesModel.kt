/*
 * An Epoxy model showing one recommended title's name in a TextView; tapping passes the player's
 * chapter id to the listener.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R

/** The titles the player recommends after an episode: the title's name; a tap jumps to its episode. */
class RecommendTitlesModel : EpoxyModel<TextView>() {
    private var player: RadioPlayer? = null
    private var onTitleClick: (Int) -> Unit = {}

    fun player(player: RadioPlayer) {
        this.player = player
    }

    fun onTitleClick(listener: (Int) -> Unit) {
        onTitleClick = listener
    }

    override fun getDefaultLayout() = R.layout.item_tab_header

    override fun bind(view: TextView) {
        // With no player set, bind returns early and leaves the view's earlier text and click
        // listener in place.
        val player = player ?: return
        view.text = player.title.name
        // The listener gets the chapter id, not the title id.
        view.setOnClickListener { onTitleClick(player.chapter.id) }
    }
}
