/*
 * Each case carries only ids, names or a viewer request, so IssueDetailFragment builds every
 * intent itself.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.detail

import jp.co.obnoto.mangapark.data.model.MangaViewerRequest

/** One-shot events of the issue page, turned into navigation and dialogs by IssueDetailFragment. */
sealed class IssueDetailEvent {
    /**
     * Finishes the hosting activity.
     */
    object Dismiss : IssueDetailEvent()
    /**
     * Makes the fragment toast the notice of the response it holds at that moment.
     */
    object Loaded : IssueDetailEvent()
    /**
     * The fragment shares bookTitle as plain text and also uses it as the chooser title.
     */
    data class Share(val issueId: Int, val bookTitle: String, val thumbUrl: String) : IssueDetailEvent()
    /** Another issue of the magazine was chosen. */
    data class Like(val issueId: Int) : IssueDetailEvent()
    /** The magazine's issue list (the row of other issues' header). */
    data class Follow(val titleId: Int) : IssueDetailEvent()
    /** A title in the magazine or a recommended one was chosen. */
    data class Subscribe(val titleId: Int) : IssueDetailEvent()
    /** The magazine's own page (the row of its titles' header). */
    data class Download(val titleId: Int) : IssueDetailEvent()
    /**
     * Passed through IssueDetailFragment.openViewer, which may ask for a purchase before opening.
     */
    data class OpenViewer(val request: MangaViewerRequest) : IssueDetailEvent()
    data class OpenAuthor(val titleId: Int, val author: String) : IssueDetailEvent()
    /**
     * Opens the coin-shortage prompt.
     */
    data class ShowCoinShortage(val issueId: Int) : IssueDetailEvent()
}
