/*
 * Keeps a list's scroll position across loads; the holder starts at 0, and resetState sets it back
 * to 0.
 */
package screenstate

/** A title list's state that outlives one load (the read log's delegate): where the list was scrolled to. */
interface TitleListState {
    var scrollPosition: Int

    /** Back to the top of the list. */
    fun resetState()
}

class TitleListStateHolder : TitleListState {
    override var scrollPosition = 0

    override fun resetState() {
        scrollPosition = 0
    }
}
