package novelcontent

import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.Sns

/** The title a novel chapter belongs to. */
data class NovelTitleIndex(val id: Int, val title: String)

/** An open novel chapter: its text pages, the chapters beside it and what its share posts. */
data class NovelChapterContent(
    val titleIndex: NovelTitleIndex,
    val currentChapter: Chapter,
    val previousChapter: Chapter?,
    val nextChapter: Chapter?,
    val pages: List<String>,
    val sns: Sns,
    val movieReward: MovieReward? = null,
    val billingItem: BillingItem? = null
)
