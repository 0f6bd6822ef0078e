/*
 * Enumerates the two sort orders a title search can request.
 */
package jp.co.obnoto.mangapark.data.model

/** The order of a title search result: newest first or most bookmarked first. */
enum class SortType {
    UPDATE,
    POPULAR
}
