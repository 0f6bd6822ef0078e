/*
 * Shows one author's titles in pages, one per search genre, and keeps them in a single state flow
 * that the UI observes through pageState. The saved request gives the author id, the starting
 * genre and the page used for screen tracking. Construction seeds a page for every genre except
 * NONE and starts a fetch for each. Each fetch marks its page and then writes the result back by
 * genre. The reload, refresh and select calls all go through that same fetch.
 */
package jp.co.obnoto.mangapark.ui.search.result.titleid

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.SearchResultByAuthorRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.ClickEvent
import lb.Tracker
import lh.SearchResultViewModelDelegate
import jp.co.obnoto.mangapark.core.common.LoadStatus
import nh.PageUiState
import nh.SearchResultState
import nh.update
import storeusecase.GetAuthorTitleListUseCase
import qd.SearchGenre
import qd.SearchGenreMapper
import jp.co.obnoto.mangapark.core.common.ApiResult

/**
 * 著者の作品一覧をジャンル別に表示する検索結果画面のViewModel
 */
class SearchResultByTitleIdViewModel(
    searchResultViewModelDelegate: SearchResultViewModelDelegate,
    savedStateHandle: SavedStateHandle,
    private val getAuthorTitleListUseCase: GetAuthorTitleListUseCase,
    // 分析イベントtracker
    private val tracker2: Tracker,
) : ViewModel(),
    SearchResultViewModelDelegate by searchResultViewModelDelegate {

    /**
     * Throws at construction if the saved state has no value under this key, so the screen must be
     * opened with the request argument.
     */
    private val searchRequest: SearchResultByAuthorRequest = requireNotNull(
        savedStateHandle["searchResultByAuthorRequest"]
    )

    /**
     * The starting genre comes from the request's genre code, not from the first page.
     */
    private val mutableState = MutableStateFlow(
        SearchResultState(
            authorId = searchRequest.authorId,
            genre = SearchGenreMapper.toGenre(searchRequest.genreCode),
        ),
    )
    val pageState = mutableState.asStateFlow()

    /**
     * Read anew on each access, so it follows selectGenre immediately.
     */
    private val currentGenre: SearchGenre
        get() = mutableState.value.genre

    init {
        // Pages are seeded before any fetch starts, so each fetch's status update has a page for
        // its genre.
        val genres = SearchGenre.values().filter { it != SearchGenre.NONE }
        mutableState.update { state ->
            state.copy(pages = genres.map { PageUiState(genre = it) })
        }
        genres.forEach { fetchGenrePage(it) }
    }

    /**
     * Without showLoading the page is set to Idle, not Loading, so no spinner shows. Two fetches
     * for one genre can overlap, and whichever finishes last wins.
     */
    private fun fetchGenrePage(genre: SearchGenre, showLoading: Boolean = false) {
        mutableState.update { state ->
            state.copy(
                pages = state.pages.update(genre) { pageUiState ->
                    pageUiState.copy(status = if (showLoading) LoadStatus.Loading else LoadStatus.Idle)
                },
            )
        }
        viewModelScope.launch {
            // The request carries only the author id and the genre; a success overwrites that
            // genre's items and its count field, while a failure keeps the old items and sets
            // status to Loaded with the error.
            when (val result = getAuthorTitleListUseCase.execute(searchRequest.authorId, genre)) {
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        pages = state.pages.update(genre) { pageUiState ->
                            pageUiState.copy(status = LoadStatus.Loaded, items = result.data.titles, error = null)
                        },
                        mangaCount = if (genre == SearchGenre.MANGA) result.data.titles.size else state.mangaCount,
                        comicCount = if (genre == SearchGenre.COMIC) result.data.titles.size else state.comicCount,
                        labCount = if (genre == SearchGenre.LAB) result.data.titles.size else state.labCount,
                    )
                }
                is ApiResult.Failure -> mutableState.update { state ->
                    state.copy(
                        pages = state.pages.update(genre) { pageUiState ->
                            pageUiState.copy(status = LoadStatus.Loaded, error = result.error)
                        },
                    )
                }
            }
        }
    }

    fun reloadCurrentGenre() {
        // The error is cleared first, so the old error disappears while the page refetches in the
        // Idle state.
        mutableState.update { state ->
            state.copy(pages = state.pages.update(currentGenre) { pageUiState -> pageUiState.copy(error = null) })
        }
        fetchGenrePage(currentGenre)
    }

    fun onTitleGenreClicked(titleGenre: TitleGenre, position: Int) {
        onGenreClick(titleGenre, position)
        // The label comes from the genre selected when the click happens.
        tracker2.trackClick(ClickEvent.TitleGenreClicked("title_id", position, currentGenre.analyticsLabel))
    }

    fun trackScreenView() {
        tracker2.trackScreenView(AnalyticsEvent.ScreenView("title_id", searchRequest.page))
    }

    fun selectGenre(searchGenre: SearchGenre) {
        // Reselecting the current genre neither refetches nor touches state.
        if (searchGenre == currentGenre) return
        mutableState.update { it.copy(genre = searchGenre) }
        fetchGenrePage(searchGenre)
    }

    fun refreshCurrentGenre() {
        // Unlike reloadCurrentGenre, this keeps any error until the result arrives and shows
        // Loading.
        fetchGenrePage(currentGenre, showLoading = true)
    }
}
