/*
 * Events the issue list's view model sends to IssueListFragment, plus an extension that exposes a
 * chapter's access state under the name status.
 */
package jp.co.obnoto.mangapark.ui.store.list.issue

import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest

/** What the issue list asks its screen to do. */
sealed class StoreIssueListEvent {
    object Reload : StoreIssueListEvent()
    object ListUpdated : StoreIssueListEvent()
    data class ReadVolume(val request: MangaViewerRequest) : StoreIssueListEvent()
    data class OpenDetail(val issueId: Int) : StoreIssueListEvent()
    /**
     * For this event, IssueListFragment opens the detail page of issue.id.
     */
    data class PurchaseVolume(val magazine: String, val issue: Chapter, val userStatus: Coin) : StoreIssueListEvent()
}

/** The row's state, part of its Epoxy id (the issue's access state). */
internal val Chapter.status: Chapter.AccessState get() = accessState
