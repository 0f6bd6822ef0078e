/*
 * Loads category search results for the saved-state target in several sort orders, keeping one
 * page per SearchSortType, and reports screen-view and selection analytics. The init block builds
 * the pages before its first load, so the reducer has a page list to update. Each load marks the
 * page for the given sort type and calls GetIndexByTargetUseCase with the target and a key mapped
 * from that sort type. It then writes the data or error back to that page. Changing the sort type
 * stores it in state before loading, and later calls read it back through sortType.
 */
package jp.co.obnoto.mangapark.ui.search.result.category

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.SearchTrackEvent
import lb.Tracker
import lh.SearchResultViewModelDelegate
import jp.co.obnoto.mangapark.core.common.LoadStatus
import nh.SearchResultPageUiState
import nh.SearchResultStateReducer
import nh.SearchResultUiState
import storeusecase.GetIndexByTargetUseCase
import qd.CategoryKeyMapper
import qd.SearchSortType
import jp.co.obnoto.mangapark.data.model.SearchCategory
import jp.co.obnoto.mangapark.core.common.ApiResult

@StabilityInferred(parameters = 0)
class SearchResultByCategoryViewModel(
  savedStateHandle: SavedStateHandle,
  private val delegate: SearchResultViewModelDelegate,
  private val getIndexByTargetUseCase: GetIndexByTargetUseCase,
  private val tracker: Tracker,
) : ViewModel(), SearchResultViewModelDelegate by delegate {

  private val _uiState = MutableStateFlow(SearchResultUiState())
  val uiState: StateFlow<SearchResultUiState> = _uiState.asStateFlow()

  private val mutableEvents = MutableLiveData<Any>()
  private val events: LiveData<Any> = mutableEvents

  /**
   * If the "target" argument is missing, construction fails with IllegalArgumentException.
   */
  private val target: SearchCategory = savedStateHandle["target"]
    ?: throw IllegalArgumentException("Required value was null.")

  /**
   * This is computed on every access, so it reflects the sort type currently in _uiState rather
   * than the value at construction.
   */
  private val sortType
    get() = _uiState.value.sortType

  init {
    _uiState.update { current ->
      current.copy(pages = SearchSortType.values().map { SearchResultPageUiState(sortType = it) })
    }
    fetchResults(sortType)
  }

  /**
   * The parameter shadows the sortType property. The coroutine therefore writes to the page for
   * the sort type passed in at call time, even if the selection changes before the response
   * arrives.
   */
  private fun fetchResults(sortType: SearchSortType, refresh: Boolean = false) {
    _uiState.update { current ->
      current.copy(
        pages = SearchResultStateReducer.updatePage(current.pages, sortType) {
          copy(loadStatus = if (refresh) LoadStatus.Loading else LoadStatus.Idle)
        }
      )
    }
    viewModelScope.launch {
      val categoryKey = CategoryKeyMapper.toCategoryKey(sortType)
      when (val result = getIndexByTargetUseCase.execute(target, categoryKey)) {
        is ApiResult.ApiResultSuccess -> {
          _uiState.update { current ->
            current.copy(
              pages = SearchResultStateReducer.updatePage(current.pages, sortType) {
                copy(loadStatus = LoadStatus.Loaded, items = result.data, error = null)
              }
            )
          }
        }

        is ApiResult.ApiResultFailure -> {
          _uiState.update { current ->
            current.copy(
              pages = SearchResultStateReducer.updatePage(current.pages, sortType) {
                copy(loadStatus = LoadStatus.Loaded, error = result.error)
              }
            )
          }
        }
      }
    }
  }

  /**
   * Supplies the type value sent by trackTargetView. For example, ZENKAN is sent as
   * "all_episodes".
   */
  private fun toParamValue(target: SearchCategory): String {
    return when (target) {
      SearchCategory.MALE -> "male"
      SearchCategory.FEMALE -> "female"
      SearchCategory.ORIGINAL -> "original"
      SearchCategory.ZENKAN -> "all_episodes"
      else -> ""
    }
  }

  /**
   * Clears the error on the page for the current sort type, then reloads that page with Idle as
   * the interim status.
   */
  fun clearSelection() {
    _uiState.update { current ->
      current.copy(
        pages = SearchResultStateReducer.updatePage(current.pages, sortType) {
          copy(error = null)
        }
      )
    }
    fetchResults(sortType)
  }

  /**
   * Requests navigation first, then logs the selection. The log carries the id and the tracking
   * value of the sort type active at that moment.
   */
  fun trackGenreSelected(titleGenre: TitleGenre, id: Int) {
    navigateToGenre(titleGenre, id)

    tracker.trackAction(
      SearchTrackEvent.CategorySearchEvent(
        screen = "category",
        number = id,
        sortType = sortType.trackingValue
      )
    )
  }

  fun trackTargetView() {
    tracker.track(
      AnalyticsEvent.CategoryEvent(
        screen = "category",
        type = toParamValue(target)
      )
    )
  }

  fun onSortTypeSelected(searchSortType: SearchSortType) {
    // Choosing the sort type already in effect does nothing, so no repeat request is made.
    if (searchSortType == sortType) {
      return
    }
    // The new sort type must be in state before fetching, because refresh, clearSelection and the
    // tracking calls read it back through sortType.
    _uiState.update { it.copy(sortType = searchSortType) }
    fetchResults(searchSortType)
  }

  /**
   * Reloads the page for the current sort type with Loading as the interim status.
   */
  fun refresh() {
    fetchResults(sortType, refresh = true)
  }
}
