/*
 * Keeps the ranking screen's per-category pages in a StateFlow and sends genre navigation requests
 * as LiveData events. The init block builds one page per ranking target and selects the index of
 * the target read from saved state. It loads no data; loading starts only when a caller selects,
 * updates or refreshes a target. Each load first marks that category's page, then writes the use
 * case's data or error back to the same page through RankingStateReducer.updatePage.
 */
package jp.co.obnoto.mangapark.ui.ranking

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.TitleGenre
import kh.PageUiState
import kh.RankingStateReducer
import kh.RankingUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import storeusecase.GetMangaRankingUseCase
import jp.co.obnoto.mangapark.data.model.SearchCategory
import jp.co.obnoto.mangapark.core.common.ApiResult

@StabilityInferred(parameters = 0)
class RankingViewModel(
  savedStateHandle: SavedStateHandle,
  private val mangaRankingUseCase: GetMangaRankingUseCase,
  private val tracker: Tracker,
) : ViewModel() {

  private val _uiState = MutableStateFlow(RankingUiState())
  val uiState: StateFlow<RankingUiState> = _uiState.asStateFlow()

  private val mutableEvents = MutableLiveData<SpecialEvent<GenreEvent>?>()
  val events: LiveData<SpecialEvent<GenreEvent>?> get() = mutableEvents

  /**
   * If the "target" argument is missing, construction fails with IllegalStateException.
   */
  private val target: SearchCategory =
    savedStateHandle["target"] ?: throw IllegalStateException("Required value was null.")

  init {
    // rankingTargets() is called twice here, so pages and selectedIndex line up only if both calls
    // return the same order. If the saved target is not in that list, indexOf gives -1.
    _uiState.update { current ->
      current.copy(
        pages = SearchCategory.rankingTargets().map { PageUiState(target = it) },
        selectedIndex = SearchCategory.rankingTargets().indexOf(target)
      )
    }
  }

  /**
   * The refresh flag only picks the interim status: true sets Loading and false sets Idle. Either
   * way, the finished request sets Loaded.
   */
  private fun fetchRanking(category: SearchCategory, refresh: Boolean = false) {
    _uiState.update { current ->
      current.copy(
        pages = RankingStateReducer.updatePage(current.pages, category) {
          copy(loadStatus = if (refresh) LoadStatus.Loading else LoadStatus.Idle)
        }
      )
    }
    viewModelScope.launch {
      // On success, the page's items are replaced and its error is cleared. On failure, the
      // earlier items stay and the error is stored next to them.
      when (val result = mangaRankingUseCase.execute(category)) {
        is ApiResult.ApiResultSuccess -> {
          _uiState.update { current ->
            current.copy(
              pages = RankingStateReducer.updatePage(current.pages, category) {
                copy(loadStatus = LoadStatus.Loaded, items = result.data, error = null)
              }
            )
          }
        }

        is ApiResult.ApiResultFailure -> {
          _uiState.update { current ->
            current.copy(
              pages = RankingStateReducer.updatePage(current.pages, category) {
                copy(loadStatus = LoadStatus.Loaded, error = result.error)
              }
            )
          }
        }
      }
    }
  }

  /**
   * Clears the chosen page's old error before loading, so that error is no longer in the page
   * state while the new request runs.
   */
  fun selectTarget(target: SearchCategory) {
    _uiState.update { current ->
      current.copy(
        pages = RankingStateReducer.updatePage(current.pages, target) {
          copy(error = null)
        }
      )
    }
    fetchRanking(target)
  }

  /**
   * Loads the target without clearing an earlier error, unlike selectTarget.
   */
  fun updateTarget(target: SearchCategory) {
    fetchRanking(target)
  }

  fun trackPageView() {
    tracker.track(AnalyticsEvent.ScreenViewEvent)
  }

  /**
   * Runs the same load as updateTarget, but with Loading as the interim status.
   */
  fun refreshRanking(target: SearchCategory) {
    fetchRanking(target, true)
  }

  fun navigateToGenre(titleGenre: TitleGenre, id: Int) {
    // Genres other than MANGA, LAB and NOVEL map to null and post nothing, so the last posted
    // event stays in place.
    val event: SpecialEvent<GenreEvent>? = when (titleGenre) {
      TitleGenre.MANGA -> SpecialEvent(GenreEvent.Manga(id))
      TitleGenre.LAB -> SpecialEvent(GenreEvent.Lab(id))
      TitleGenre.NOVEL -> SpecialEvent(GenreEvent.Novel(id))
      else -> null
    }
    if (event != null) {
      mutableEvents.value = event
    }
  }
}
