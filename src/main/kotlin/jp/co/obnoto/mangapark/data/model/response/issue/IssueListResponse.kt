/*
 * Holds a magazine's colour scheme and issue list as converted from the API.
 * IssueListResponse.from copies the ids, code, message and coins. It converts the scheme with
 * IssueColorScheme.from and each issue with toChapter, in API order.
 */
package jp.co.obnoto.mangapark.data.model.response.issue

import app.api.proto.issue.IssueColorScheme as ApiIssueColorScheme
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.toChapter
import app.api.proto.issue.IssueListResponse as ApiIssueListResponse

/** A magazine's colours as "#RRGGBB" strings. */
data class IssueColorScheme(val mainColor: String, val subColor: String, val textColor: String, val backgroundColor: String) {
    companion object {
        /**
         * Copies the four colours unchanged and in the same order.
         */
        fun from(c: ApiIssueColorScheme) = IssueColorScheme(c.mainColor, c.subColor, c.textColor, c.backgroundColor)
    }
}

/** A magazine's issues as the issue list shows them (ui/manga/issue/list); [point] is the reader's coins. */
data class IssueListResponse(
    val titleId: Int,
    val code: String,
    val message: String,
    val colorScheme: IssueColorScheme,
    val chapters: List<Chapter>,
    val point: Int
) {
    /**
     * True when the API returned no issues; it is worked out on every read.
     */
    val isEmpty: Boolean get() = chapters.isEmpty()

    companion object {
        // point is copied as the API sends it, with no conversion.
        fun from(r: ApiIssueListResponse) = IssueListResponse(
            r.titleId, r.code, r.message, IssueColorScheme.from(r.colorScheme), r.issuesList.map { it.toChapter() }, r.point
        )
    }
}
