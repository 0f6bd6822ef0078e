/*
 * Fetches recommended manga from GetRecommendMangaIndexUseCase at construction and again whenever
 * reload is called, and publishes the result, the loading progress and click events through
 * LiveData. Delegate methods are forwarded to searchResultDelegate, and each resume records the
 * recommend screen with the tracker.
 */
package jp.co.obnoto.mangapark.ui.search.result.recommend

import ai.GetRecommendMangaIndexUseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import qg.SearchResultEvent
import qg.SearchResultViewModelDelegate
import ub.Tracker
import jp.co.obnoto.mangapark.ui.common.RankingState
import jp.co.obnoto.mangapark.ui.common.RankingTitle

/**
 * おすすめ
 */
class SearchResultByRecommendViewModel(
    private val recommendMangaIndexUseCase: GetRecommendMangaIndexUseCase,
    private val searchResultDelegate: SearchResultViewModelDelegate,
    private val tracker: Tracker
) : ViewModel(),
    DefaultLifecycleObserver,
    SearchResultViewModelDelegate by searchResultDelegate {

    /**
     * Moves from IdleState or ReloadingState to LoadedState on every fetch.
     */
    private val mutableLoading = MutableLiveData<RankingState>()
    val loading = mutableLoading as LiveData<RankingState>

    private val mutableMangaIndex = MutableLiveData<Any>()
    val mangaIndex = mutableMangaIndex as LiveData<Any>

    private val mutableEvent = MutableLiveData<RankingTitle>()
    val event = mutableEvent as LiveData<RankingTitle>

    /**
     * Must come after the LiveData fields, which are initialized in declaration order and written
     * to by the fetch.
     */
    init {
        fetchMangaIndex()
    }

    private fun fetchMangaIndex(isReload: Boolean = false) {
        // reload(true) shows ReloadingState, while the first load and reload() show IdleState.
        mutableLoading.postValue(if (isReload) RankingState.ReloadingState else RankingState.IdleState)
        viewModelScope.launch {
            // Assigned at once rather than posted, so the index can reach observers before the
            // posted LoadedState does.
            mutableMangaIndex.value = recommendMangaIndexUseCase.execute()
            mutableLoading.postValue(RankingState.LoadedState)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        tracker.track(Tracker.Screen.MANGA_TITLE_LIST_RECOMMEND)
    }

    fun emitEvent() {
        mutableEvent.postValue(RankingTitle(SearchResultEvent.Type.Default))
    }

    /**
     * With no argument this behaves like the initial load and posts IdleState.
     */
    fun reload(isReload: Boolean = false) {
        fetchMangaIndex(isReload)
    }
}
