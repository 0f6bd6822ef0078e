/*
 * Declares every call the title comment screen and its list rows make on the presenter. These
 * cover opening a title, reloading and paging, posting and sorting, and the per-comment delete,
 * report, hide, like and unlock actions. They also cover the retries the screen offers after a
 * failed request. Every method receives only ids, flags or text, never a view.
 */
package jp.co.obnoto.mangapark.view.manga.comment

/** What the title comment screen and its list ask of the presenter (LegacyMangaCommentPresenter). */
interface MangaCommentPresenter {
    fun start(titleId: Int)
    fun reload()
    fun loadNextPage()
    fun onPostClicked()
    fun retryPostComment(body: String)
    fun onSortClicked()
    fun onLatestSortClicked()
    fun onLikeSortClicked()
    fun onHelpClicked()
    fun onDeleteClick(commentId: Int)
    fun onReportClick(commentId: Int)
    fun onHideClick(commentId: Int)
    fun onLikeToggled(liked: Boolean, commentId: Int)
    fun deleteComment(commentId: Int)
    fun reportComment(commentId: Int)
    fun hideComment(commentId: Int)
    fun retryFetchComment(commentId: Int)
    fun retryBanComment(commentId: Int)
    fun retryLikeComment(commentId: Int)
    fun retryHideComment(commentId: Int)
    fun unlockComment(commentId: Int)
    fun unlockCommentAt(commentId: Int)
    fun unbanComment(commentId: Int)
    fun unlockCommentById(commentId: Int)
}
