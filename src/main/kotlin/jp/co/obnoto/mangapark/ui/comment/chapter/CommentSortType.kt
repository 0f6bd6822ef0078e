/*
 * Each constant's ordinal is what the list request sends, so the order of the constants matters.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

/** The order of a comment list: newest first, or most liked first. */
enum class CommentSortType {
    LATEST,
    LIKE
}
