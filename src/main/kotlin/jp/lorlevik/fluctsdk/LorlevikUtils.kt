/*
 * createList concatenates the given lists in order into one new list.
 */
package jp.lorlevik.fluctsdk

object LorlevikUtils {
    /** The given lists one after another, in one new list. */
    @JvmStatic
    fun <T> createList(vararg lists: List<T>): List<T> = lists.flatMap { it }
}
