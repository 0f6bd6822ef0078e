/*
 * Holds one wide carousel section, with visible true unless a caller sets it. data, items() and
 * the Items and Action accessors return the same properties under other names.
 */
package jp.co.obnoto.mangapark.data.model

/** A carousel of wide title images under a heading whose action opens an event. */
data class WideMultipleSection(
    val items: Items,
    val visible: Boolean = true
) {
    val data: Items get() = items

    fun items(): Items = items

    data class Items(
        val name: String,
        val action: Action,
        val titles: List<TitleIndex>
    ) {
        fun action(): Action = action

        fun titles(): List<TitleIndex> = titles
    }

    data class Action(
        val text: String,
        val event: Event
    ) {
        fun event(): Event = event
    }
}
