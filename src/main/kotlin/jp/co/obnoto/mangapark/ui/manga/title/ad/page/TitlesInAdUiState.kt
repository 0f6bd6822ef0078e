package jp.co.obnoto.mangapark.ui.manga.title.ad.page

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.view.common.LoadingState
import entry.TitleEntryPoint
import tutorial.TutorialTitle

/** One tutorial title's page: its chapters once loaded, or the error the load ended with. */
data class PageUiState(
    val tutorialTitle: TutorialTitle,
    val status: LoadingState = LoadingState.IdleState,
    val chapters: List<Chapter> = emptyList(),
    val error: ApiError? = null
)

/** The titles-in-ad screen: a page per tutorial title, and where the screen was opened from. */
data class TitlesInAdUiState(val pages: List<PageUiState> = emptyList(), val entryPoint: TitleEntryPoint? = null)

/** [pages] with the page of [title] replaced by [transform] of it. */
fun updatePage(pages: List<PageUiState>, title: TitleIndex, transform: (PageUiState) -> PageUiState) =
    pages.map { if (it.tutorialTitle.title == title) transform(it) else it }
