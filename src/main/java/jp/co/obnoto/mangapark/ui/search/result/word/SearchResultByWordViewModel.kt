/*
 * Holds the search results for one keyword, with one page for each genre except NONE. The keyword
 * and the starting genre come from the saved state. Every page is fetched at construction and
 * fetched again when its genre is newly selected, reset or reloaded. Each fetch writes its status,
 * items or error into the matching page through the shared state flow. A success also stores the
 * result count for MANGA, COMIC or LAB. Title clicks and keyword searches go to the tracker, and
 * clicks also go through the delegate's recordTitleClick.
 */
package jp.co.obnoto.mangapark.ui.search.result.word

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import entity.SearchGenre
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loading.LoadStatus
import result.ApiResult
import searchresult.SearchResultViewModelDelegate
import searchui.PageUiState
import searchui.SearchResultState
import searchui.update
import tracking.AnalyticsEvent
import tracking.TitleEvent
import tracking.Tracker
import usecase.SearchByKeywordAndGenreUseCase

@StabilityInferred(parameters = 0)
class SearchResultByWordViewModel(
    searchResultViewModelDelegate: SearchResultViewModelDelegate,
    savedStateHandle: SavedStateHandle,
    private val searchByKeywordAndGenreUseCase: SearchByKeywordAndGenreUseCase,
    private val tracker2: Tracker
) : ViewModel(), SearchResultViewModelDelegate by searchResultViewModelDelegate {
    /**
     * requireNotNull throws when "keyword" or "initialSearchGenre" is absent, so the screen must
     * be opened with both arguments.
     */
    private val keyword: String = requireNotNull(savedStateHandle["keyword"])
    private val initialGenre: SearchGenre = requireNotNull(savedStateHandle["initialSearchGenre"])
    private val state = MutableStateFlow(SearchResultState(keyword = keyword, genre = initialGenre))
    val uiState = state.asStateFlow()
    /**
     * The selected genre lives only in the state flow, so every call reads the latest selection.
     */
    private val currentGenre: SearchGenre
        get() = state.value.genre

    init {
        // One page per selectable genre, each loaded right away
        val genres = SearchGenre.values().filter { it != SearchGenre.NONE }
        state.update { it.copy(pages = genres.map { genre -> PageUiState(genre = genre) }) }
        genres.forEach { loadPage(it) }
    }

    /**
     * A plain load marks the page Idle and a reload marks it Loading; in both cases the old items
     * stay until a success replaces them.
     */
    private fun loadPage(genre: SearchGenre, reload: Boolean = false) {
        state.update {
            it.copy(
                pages = it.pages.update(genre) {
                    it.copy(status = if (reload) LoadStatus.Loading else LoadStatus.Idle)
                }
            )
        }
        // The result lands in the page for the genre that was requested, even if the user has
        // switched genres since. Several loads for one genre can run at once, and the last one to
        // finish wins.
        viewModelScope.launch {
            when (
                val result = searchByKeywordAndGenreUseCase.execute(
                    keyword = keyword,
                    genre = genre
                )
            ) {
                is ApiResult.ApiResultSuccess -> state.update {
                    it.copy(
                        pages = it.pages.update(genre) {
                            it.copy(
                                status = LoadStatus.Loaded,
                                items = result.value,
                                error = null
                            )
                        },
                        mangaCount = if (genre == SearchGenre.MANGA) result.value.size else it.mangaCount,
                        comicCount = if (genre == SearchGenre.COMIC) result.value.size else it.comicCount,
                        labCount = if (genre == SearchGenre.LAB) result.value.size else it.labCount
                    )
                }
                is ApiResult.ApiResultFailure -> state.update {
                    // A failure also ends in Loaded, but it keeps the old items and attaches the
                    // exception.
                    it.copy(
                        pages = it.pages.update(genre) {
                            it.copy(
                                status = LoadStatus.Loaded,
                                error = result.exception
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * The current page's error is cleared first, then a plain load starts, so the page shows Idle
     * rather than Loading while it fetches.
     */
    fun reset() = state.update {
        it.copy(
            pages = it.pages.update(currentGenre) {
                it.copy(error = null)
            }
        )
    }.run {
        loadPage(currentGenre)
    }

    fun onTitleClick(titleGenre: TitleGenre, position: Int) {
        recordTitleClick(titleGenre, position)
        tracker2.track(
            TitleEvent.TitleClicked(
                section = "word",
                position = position,
                tag = currentGenre.key()
            )
        )
    }

    fun trackKeyword() = tracker2.track(
        analyticsEvent = AnalyticsEvent.SearchKeyword(
            location = "word",
            keyword = keyword
        )
    )

    fun selectGenre(searchGenre: SearchGenre) {
        // Picking the genre already shown returns early, so no refetch happens.
        if (searchGenre == currentGenre) return
        state.update { it.copy(genre = searchGenre) }
        loadPage(searchGenre)
    }

    /**
     * Passing true makes the current page show Loading while it fetches again.
     */
    fun reload() = loadPage(currentGenre, true)
}
