/*
 * Converts the last-updated issues response into the store's model. Each issue becomes a Chapter
 * through toChapter, in API order. The user status's free, bonus and paid counts become a Coin,
 * and the magazine name and update flag are copied.
 */
package jp.co.obnoto.mangapark.data.model.api.response

import app.api.proto.storelists.LastUpdatedIssuesResponse
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.toChapter

/** The newest magazine issues, the account's coins, and whether the list changed since the last load. */
data class StoreIssueListResponse(val magazine: String, val chapters: List<Chapter>, val userStatus: Coin, val isListUpdated: Boolean) {
    companion object {
        fun from(response: LastUpdatedIssuesResponse) = StoreIssueListResponse(
            response.magazine,
            response.issuesList.map { it.toChapter() },
            response.userStatus.run { Coin(free, bonus, paid) },
            response.isListUpdated
        )
    }
}
