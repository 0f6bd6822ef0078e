/*
 * Both kinds of row share id, title and thumbnail, so one list can hold them and a renderer only
 * checks the subtype for Renewal's number. Because they are data classes, two items with equal
 * fields compare equal.
 */
package jp.co.obnoto.mangapark.ui.zenwa

/**
 * A title of the zenwa tab (every episode free to read): [Top] rows lead the page, [Renewal] rows
 * are titles whose episodes were renewed, with the [Renewal.number] of episodes now readable.
 */
sealed class ZenwaItem {
    abstract val id: Int
    abstract val title: String
    abstract val thumbnailUrl: String

    data class Top(override val id: Int, override val title: String, override val thumbnailUrl: String) : ZenwaItem()

    data class Renewal(
        override val id: Int,
        override val title: String,
        override val thumbnailUrl: String,
        val number: Int
    ) : ZenwaItem()
}
