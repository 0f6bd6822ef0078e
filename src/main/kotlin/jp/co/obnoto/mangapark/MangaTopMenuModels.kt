/*
 * Builds the manga top's menu row, which has three tap targets and a visibility flag, all set
 * through fluent setters. Only the flag takes part in equality. Flipping it makes Epoxy rebind the
 * row, while new click lambdas on their own do not.
 */
package jp.co.obnoto.mangapark

import android.view.View
import com.airbnb.epoxy.EpoxyModel

/** The manga top's menu row (challenge, ranking, search) under the first carousel; shown to signed-in users. */
class MenuTabListModel : EpoxyModel<View>() {
    private var visible = true
    private var challengeClick: ((View) -> Unit)? = null
    private var rankingClick: ((View) -> Unit)? = null
    private var searchClick: ((View) -> Unit)? = null

    override fun id(key: CharSequence?): MenuTabListModel = apply { super.id(key) }
    fun visible(visible: Boolean) = apply { this.visible = visible }
    fun onChallengeClick(listener: (View) -> Unit) = apply { challengeClick = listener }
    fun onRankingClick(listener: (View) -> Unit) = apply { rankingClick = listener }
    fun onSearchClick(listener: (View) -> Unit) = apply { searchClick = listener }

    override fun getDefaultLayout() = R.layout.item_menu_tab_list

    // Epoxy rebinds a model that differs: the row shown after a sign-in is such a change.
    override fun equals(other: Any?) = other is MenuTabListModel && super.equals(other) && other.visible == visible
    /**
     * Adds 1 or 0 for the flag to match equals: equal models have equal flags and so equal hashes.
     */
    override fun hashCode() = 31 * super.hashCode() + if (visible) 1 else 0

    override fun bind(view: View) {
        // A hidden row is GONE, so it takes no room in the list.
        view.visibility = if (visible) View.VISIBLE else View.GONE
        // Each tap reads the field at tap time; with no callback set, the tap does nothing.
        view.findViewById<View>(R.id.menu_tab_challenge).setOnClickListener { challengeClick?.invoke(it) }
        view.findViewById<View>(R.id.menu_tab_ranking).setOnClickListener { rankingClick?.invoke(it) }
        view.findViewById<View>(R.id.menu_tab_search).setOnClickListener { searchClick?.invoke(it) }
    }
}
