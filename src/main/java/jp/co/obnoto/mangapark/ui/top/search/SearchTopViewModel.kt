/*
 * Backs the search top screen. On creation it fetches the manga tag list and an A/B-test flag,
 * then publishes a load status and the combined result. User actions such as picking a genre,
 * target or magazine, or saving, deleting and listing keywords, are tracked where applicable and
 * sent to the screen as TitleListState values through items. The private section field records
 * whether the top or history view is showing, and history is only refreshed while it is the
 * history view.
 */
package jp.co.obnoto.mangapark.ui.top.search

import ak.GetTagListUseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import lb.TrackingEvent
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import ni.ScreenStateProvider
import qd.MagazineLabel
import qd.MagazineLabelKey
import jp.co.obnoto.mangapark.data.model.SearchCategory
import jp.co.obnoto.mangapark.view.search.top.DeleteSearchKeywordsUseCase
import jp.co.obnoto.mangapark.view.search.top.GetSearchKeywordsUseCase
import jp.co.obnoto.mangapark.view.search.top.SaveSearchKeywordsUseCase
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.getOrNull

/**
 * Every ScreenStateProvider member is forwarded to delegate, so this class adds none of that
 * behaviour itself.
 */
class SearchTopViewModel(
    private val delegate: ScreenStateProvider,
    private val getTagListUseCase: GetTagListUseCase,
    private val tracker2: Tracker,
    private val getSearchKeywordsUseCase: GetSearchKeywordsUseCase,
    private val saveSearchKeywordsUseCase: SaveSearchKeywordsUseCase,
    private val deleteSearchKeywordsUseCase: DeleteSearchKeywordsUseCase,
    private val getSearchTopConfigForAbTestUseCase: GetSearchTopConfigForAbTestUseCase
) : ViewModel(),
    DefaultLifecycleObserver,
    ScreenStateProvider by delegate {

    /**
     * Each load sets this to Loading or Idle first and to Loaded once the result is stored,
     * whether the fetch succeeded or failed.
     */
    private val mutableState = MutableLiveData<LoadStatus>()
    val state get() = mutableState as LiveData<LoadStatus>

    /**
     * Keeps the latest tag result so that showTop can rebuild the top view later without fetching
     * again.
     */
    private val mediatorResults = MediatorLiveData<ApiResult<SearchTopData>>()
    val results get() = mediatorResults as LiveData<ApiResult<SearchTopData>>

    private val mutableItems = MutableLiveData<SpecialEvent<TitleListState>>()
    val items get() = mutableItems as LiveData<SpecialEvent<TitleListState>>

    // The section shown on the screen.
    private var section = SearchSection.SEARCH_TOP

    /**
     * The first load shows no loading indicator, because showLoading defaults to false and the
     * state starts as Idle.
     */
    init {
        loadResults(TitleGenre.MANGA)
    }

    fun searchManga(showLoading: Boolean = false) {
        loadResults(TitleGenre.MANGA, showLoading)
    }

    fun deleteSearchKeyword(keyword: String) {
        viewModelScope.launch {
            deleteSearchKeywordsUseCase.execute(keyword)
            reloadHistory()
        }
    }

    fun showTopSearch() {
        showTop()
    }

    fun showSearchHistory() {
        showHistory()
    }

    private suspend fun loadSearchKeywords() = getSearchKeywordsUseCase
        .execute()
        .toList()

    /**
     * With showLoading true, the state goes Loading, then Loaded; with false, it goes Idle, then
     * Loaded. A tag fetch that fails still ends in Loaded, with a Failure in results.
     */
    private fun loadResults(genre: TitleGenre, showLoading: Boolean = false) {
        mutableState.value = if (showLoading) {
            LoadStatus.Loading
        } else {
            LoadStatus.Idle
        }

        viewModelScope.launch {
            // A failed or null config result falls back to false, so the tags still load without
            // the A/B setting.
            val isAbTestEnabled = getSearchTopConfigForAbTestUseCase.execute().getOrNull() ?: false

            when (val result = getTagListUseCase.execute(genre)) {
                is ApiResult.Success -> {
                    mediatorResults.value = ApiResult.Success(
                        SearchTopData(
                            tags = result.value,
                            isAbTestEnabled = isAbTestEnabled,
                        )
                    )
                }

                is ApiResult.Failure -> {
                    mediatorResults.value = ApiResult.Failure(result.error)
                }
            }

            mutableState.value = LoadStatus.Loaded
        }
    }

    private fun showHistory() {
        section = SearchSection.SEARCH_HISTORY

        // The section changes before the keywords load, so a reloadHistory call made while they
        // load already treats history as showing.
        viewModelScope.launch {
            val history = loadSearchKeywords()
            mutableItems.value = SpecialEvent(TitleListState.ShowHistory(history))
        }
    }

    private fun showTop() {
        section = SearchSection.SEARCH_TOP

        // Emits nothing until a successful load is stored; a Failure or a missing result leaves
        // items unchanged.
        mediatorResults.value?.getOrNull()?.let {
            mutableItems.value = SpecialEvent(TitleListState.ShowTop(it))
        }
    }

    fun saveSearchKeyword(keyword: String) {
        viewModelScope.launch {
            saveSearchKeywordsUseCase.execute(keyword)
            // The search event is sent only after the save finishes, so the saved keyword is
            // stored before the screen reacts.
            mutableItems.value = SpecialEvent(TitleListState.SearchKeyword(keyword))
        }
    }

    fun onGenreSelected(genre: String, position: Int) {
        tracker2.track(TrackingEvent.GenreSelected(genre))
        mutableItems.value = SpecialEvent(TitleListState.GenreSelected(genre, position))
    }

    fun onGenreCleared() {
        mutableItems.value = SpecialEvent(TitleListState.GenreCleared)
        tracker2.track(TrackingEvent.GenreCleared)
    }

    fun onTargetSelected(target: SearchCategory) {
        tracker2.track(TrackingEvent.TargetSelected(target.id))
        mutableItems.value = SpecialEvent(TitleListState.TargetSelected(target))
    }

    fun onNoResultsShown() {
        mutableItems.value = SpecialEvent(TitleListState.NoResults)
        tracker2.track(TrackingEvent.NoResultsShown)
    }

    fun onMagazineSelected(magazineType: MagazineLabel) {
        tracker2.track(TrackingEvent.MagazineSelected(MagazineLabelKey.from(magazineType)))
        postMagazine(magazineType)
    }

    private fun postMagazine(magazine: MagazineLabel) {
        mutableItems.value = SpecialEvent(TitleListState.ShowMagazine(magazine))
    }

    fun requestClearHistory() {
        // Deletion is deferred: the event carries a callback, and all keywords are deleted only
        // when the screen invokes it.
        mutableItems.value = SpecialEvent(
            TitleListState.ClearHistory {
                viewModelScope.launch {
                    deleteSearchKeywordsUseCase.executeAll()
                    reloadHistory()
                }
            }
        )
    }

    private fun reloadHistory() {
        // Outside the history view nothing reloads; the next showHistory call reads the current
        // keywords anyway.
        if (section == SearchSection.SEARCH_HISTORY) {
            viewModelScope.launch {
                val history = loadSearchKeywords()
                mutableItems.value = SpecialEvent(TitleListState.RefreshHistory(history))
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Each resume logs a screen view and refreshes the history if it is showing, picking up
        // changes made elsewhere.
        tracker2.trackScreen(AnalyticsEvent.SearchTopScreen)
        reloadHistory()
    }

    // The section shown by the screen.
    private enum class SearchSection {
        SEARCH_TOP,
        SEARCH_HISTORY
    }
}
