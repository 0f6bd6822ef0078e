/*
 * Builds the end-of-chapter page's heading row and button row with hand-written fluent setters.
 * The button row keeps one click callback per button view id. Binding walks a fixed list of ids,
 * shows only buttons that have a callback (share buttons also need a link) and routes each tap
 * through the map. Equality looks at the link and at which buttons have callbacks, not at the
 * callbacks themselves.
 */
package jp.co.obnoto.mangapark

import android.view.View
import com.airbnb.epoxy.EpoxyModel

/** The end page's heading. */
class EndPageHeaderModel : EpoxyModel<View>() {
    /**
     * Overridden only to return this type, so the id call chains with the other builder calls.
     */
    override fun id(key: CharSequence?): EndPageHeaderModel = apply { super.id(key) }
    override fun getDefaultLayout() = R.layout.item_end_page_header
}

/** The end page's share buttons (one per network, or one for all), like, favourite, title list and top buttons. */
class EndPageButtonModel : EpoxyModel<View>() {
    private var shareUrl = ""
    /**
     * Keys are button view ids; registering again for the same button replaces its earlier
     * callback.
     */
    private val clicks = mutableMapOf<Int, () -> Unit>()

    override fun id(key: CharSequence?): EndPageButtonModel = apply { super.id(key) }
    fun shareUrl(url: String) = apply { shareUrl = url }
    fun onFacebookShare(listener: () -> Unit) = apply { clicks[R.id.end_share_facebook] = listener }
    fun onTwitterShare(listener: () -> Unit) = apply { clicks[R.id.end_share_twitter] = listener }
    fun onMessageShare(listener: () -> Unit) = apply { clicks[R.id.end_share_message] = listener }
    fun onEmailShare(listener: () -> Unit) = apply { clicks[R.id.end_share_email] = listener }
    fun onLineShare(listener: () -> Unit) = apply { clicks[R.id.end_share_line] = listener }
    fun onIineShare(listener: () -> Unit) = apply { clicks[R.id.end_share_iine] = listener }
    fun onShareClick(listener: () -> Unit) = apply { clicks[R.id.end_share] = listener }
    fun onLikeClick(listener: () -> Unit) = apply { clicks[R.id.end_like] = listener }
    fun onFavoriteClick(listener: () -> Unit) = apply { clicks[R.id.end_favorite] = listener }
    fun onListClick(listener: () -> Unit) = apply { clicks[R.id.end_list] = listener }
    fun onTopClick(listener: () -> Unit) = apply { clicks[R.id.end_top] = listener }
    override fun getDefaultLayout() = R.layout.item_end_page_buttons

    /**
     * Callbacks are compared by key set only, so fresh lambdas for the same buttons do not rebind,
     * while adding or dropping a button's callback does.
     */
    override fun equals(other: Any?) = other is EndPageButtonModel && super.equals(other) &&
        other.shareUrl == shareUrl && other.clicks.keys == clicks.keys
    /**
     * Leaves out the callbacks, which keeps equal models hashing equally, since equality already
     * needs the same link.
     */
    override fun hashCode() = 31 * super.hashCode() + shareUrl.hashCode()

    override fun bind(view: View) {
        // With an empty link, a callback on end_like shows that button, while one on
        // end_share_twitter stays hidden. A button without a callback is always hidden.
        listOf(R.id.end_share_facebook, R.id.end_share_twitter, R.id.end_share_message, R.id.end_share_email,
            R.id.end_share_line, R.id.end_share_iine, R.id.end_share, R.id.end_like, R.id.end_favorite, R.id.end_list,
            R.id.end_top).forEach { id ->
            view.findViewById<View>(id).apply {
                // Sharing needs the chapter's link; the like button does not.
                visibility = if (clicks[id] != null && (shareUrl.isNotEmpty() || id !in SHARES)) View.VISIBLE else View.GONE
                // The map lookup runs at tap time, so a tap calls whatever callback the map holds
                // then, or does nothing.
                setOnClickListener { clicks[id]?.invoke() }
            }
        }
    }

    private companion object {
        /**
         * The ids that need a non-empty link to be shown; end_share_iine is not among them, so a
         * callback alone is enough to show it.
         */
        val SHARES = setOf(R.id.end_share_facebook, R.id.end_share_twitter, R.id.end_share_message, R.id.end_share_email,
            R.id.end_share_line, R.id.end_share)
    }
}
