/*
 * Converts an issue detail response into the issue page's model. The issue itself becomes a
 * Chapter. The next issues, component titles and recommendations are each mapped and then cut to a
 * Triple of at most three, padded with null when fewer come back.
 */
package jp.co.obnoto.mangapark.data.model.response.issue

import api.proto.model.ProtoChapter
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.TitleIndexMapper
import jp.co.obnoto.mangapark.data.model.toChapter
import app.api.proto.issue.IssueDetailResponse as ApiIssueDetailResponse

/** One magazine issue's page (ui/manga/issue/detail): the issue and the rows of three below it. */
data class IssueDetailResponse(
    val issueId: Int,
    val titleId: Int,
    val titleName: String,
    val title: String,
    val authorName: String,
    val description: String,
    val thumbnailUrl: String,
    val notice: String,
    val issue: Chapter,
    val themeColor: IssueColorScheme,
    val nextChapters: Triple<NextIssue?, NextIssue?, NextIssue?>,
    val componentTitles: Triple<TitleIndex?, TitleIndex?, TitleIndex?>,
    val recommendedTitles: Triple<TitleIndex?, TitleIndex?, TitleIndex?>
) {
    /**
     * A notice that is blank or only whitespace is hidden.
     */
    val needsNotice: Boolean get() = notice.isNotBlank()

    /** Another issue of the magazine; its badge marks a time sale. */
    data class NextIssue(val id: Int, val title: String, val thumbnailUrl: String, val isBadgeVisible: Boolean) {
        companion object {
            /**
             * The badge shows only when the discount is above 0 percent.
             */
            fun from(c: ProtoChapter) = NextIssue(c.id, c.name, c.imgUrl, c.timeSale.discountPercentage > 0)
        }
    }

    companion object {
        /**
         * For example, [a, b] gives (a, b, null) and [a, b, c, d] gives (a, b, c); everything past
         * the third is dropped.
         */
        private fun <T> three(list: List<T>) = Triple(list.getOrNull(0), list.getOrNull(1), list.getOrNull(2))

        /**
         * issueId comes from the issue message, not a top-level field. title joins the magazine
         * and issue names with a space, so "X" and "No.5" give "X No.5".
         */
        fun from(r: ApiIssueDetailResponse) = IssueDetailResponse(
            r.issue.id, r.titleId, r.titleName, r.titleName + " " + r.issue.name, r.authorName, r.description,
            r.thumbnailUrl, r.notice, r.issue.toChapter(), IssueColorScheme.from(r.colorScheme),
            three(r.nextIssuesList.map(NextIssue::from)),
            three(r.componentTitlesList.map(TitleIndexMapper::map)),
            three(r.recommendedTitlesList.map(TitleIndexMapper::map))
        )
    }
}
