/*
 * Has a single value, GENERAL, so every list targets the same readers.
 */
package jp.co.obnoto.mangapark.data.model.navigation

/** Which readers a title list is for. */
enum class NavigationTarget {
    GENERAL
}
