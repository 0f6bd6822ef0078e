/*
 * Holds the ranking screen's state. setTarget stores a RankingTarget, and the mediator reacts by
 * calling loadRanking. loadRanking posts Loading or Refreshing, runs the use case in
 * viewModelScope, writes the result to the mediator exposed as selectedTarget, then posts Loaded.
 * The mediator only forwards while selectedTarget has an active observer. Title clicks are mapped
 * to a RankingDestination and posted wrapped in SpecialEvent.
 */
package jp.co.obnoto.mangapark.ui.ranking

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.view.common.LoadingState as RankingState
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import domain.RankingTarget
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import kotlinx.coroutines.launch
import usecase.GetMangaRankingUseCase

class RankingPageViewModel(private val getMangaRankingUseCase: GetMangaRankingUseCase) : ViewModel(),
    DefaultLifecycleObserver {

    private val stateLiveData = MutableLiveData<RankingState>()
    val state: LiveData<RankingState> = stateLiveData

    private val targetMediator = MediatorLiveData<List<TitleIndex>>()
    private val targetLiveData = MutableLiveData<RankingTarget>()
    val selectedTarget: LiveData<List<TitleIndex>> = targetMediator

    private val titleIndexLiveData = MutableLiveData<SpecialEvent<RankingDestination>>()
    val titleIndexLiveDataList: LiveData<SpecialEvent<RankingDestination>> = titleIndexLiveData

    init {
        // Every new target starts a fresh load
        targetMediator.addSource(targetLiveData) { loadRanking(it) }
    }

    private fun loadRanking(target: RankingTarget, shouldReload: Boolean = false) {
        // A true shouldReload posts Refreshing instead of Loading.
        stateLiveData.postValue(if (shouldReload) RankingState.Refreshing else RankingState.Loading)

        viewModelScope.launch {
            // Assigned directly because viewModelScope runs on the main thread. If execute throws,
            // Loaded is never posted, and state stays Loading or Refreshing.
            targetMediator.value = getMangaRankingUseCase.execute(target)
            stateLiveData.postValue(RankingState.Loaded)
        }
    }

    /**
     * Reuses the last target, with shouldRetry passed as shouldReload; if no target was ever set,
     * nothing happens.
     */
    fun reload(shouldRetry: Boolean = false) {
        targetLiveData.value?.let { value ->
            loadRanking(value, shouldRetry)
        }
    }

    fun setTarget(newTarget: RankingTarget) {
        // Must be called on the main thread; setting an equal target again still triggers a new
        // load.
        targetLiveData.value = newTarget
    }

    fun onTitleGenreClick(titleGenre: TitleGenre, index: Int) {
        // For example, LAB with 42 posts CheckCollaboratedMangaRankingIndex(42); genres outside
        // the three listed post nothing.
        when (titleGenre) {
            TitleGenre.MANGA -> RankingDestination.ManaMangaRankingIndex(index)
            TitleGenre.LAB -> RankingDestination.CheckCollaboratedMangaRankingIndex(index)
            TitleGenre.NOVEL -> RankingDestination.CheckFallbackCollaboratedMangaRankingIndex(index)
            else -> null
        }
            ?.also {
                // postValue keeps only the latest value if several are posted before the main
                // thread runs.
                titleIndexLiveData.postValue(SpecialEvent(it))
            }
    }
}
