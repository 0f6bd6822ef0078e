/*
 * Loads the series titles for an update day and exposes the result, a loading state and click
 * actions through LiveData. Setting a day with setUpdateDay triggers a load through the mediator
 * source, and reload repeats the load for the stored day. Title clicks are mapped by genre to a
 * TitleSelection action and always tracked.
 */
package jp.co.obnoto.mangapark.ui.top.series

import ai.GetTitleIndexByUpdateDayUseCase
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.core.common.ApiResult
import kotlinx.coroutines.launch
import ub.AnalyticsTracker
import ub.TrackingEvent
import jp.co.obnoto.mangapark.ui.common.RankingState
import jp.co.obnoto.mangapark.ui.common.RankingTitle
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.UpdateDay

class SeriesPageViewModel(
    private val getTitleIndexByUpdateDayUseCase: GetTitleIndexByUpdateDayUseCase,
    private val tracker2: AnalyticsTracker
) : ViewModel() {

    private val loadingStateMutable = MutableLiveData<RankingState>()
    val loadingState: LiveData<RankingState> = loadingStateMutable

    private val titleIndexMediator = MediatorLiveData<ApiResult<List<TitleIndex>>>()
    val titleIndex: LiveData<ApiResult<List<TitleIndex>>> = titleIndexMediator

    private val actions = MutableLiveData<RankingTitle>()
    val actionsLiveData: LiveData<RankingTitle> = actions

    /**
     * Registered as a source of titleIndexMediator, so each new value starts a load.
     */
    private val updateDay = MutableLiveData<UpdateDay>()

    init {
        // MediatorLiveData only listens to its sources while it has an active observer, so days
        // set before the screen observes titleIndex load once it does.
        titleIndexMediator.addSource(updateDay) { day ->
            loadTitleIndex(day, false)
        }
    }

    private fun loadTitleIndex(day: UpdateDay, isReloading: Boolean) {
        val newState = if (isReloading) {
            RankingState.ReloadingState
        } else {
            RankingState.IdleState
        }
        // Assigned with value rather than posted, so this must be called on the main thread.
        loadingStateMutable.value = newState

        viewModelScope.launch {
            titleIndexMediator.value = getTitleIndexByUpdateDayUseCase.execute(day)
            loadingStateMutable.value = RankingState.LoadedState
        }
    }

    fun reload(isReloading: Boolean = false) {
        // Returns without loading when no day has been set yet.
        val day = updateDay.value ?: return
        loadTitleIndex(day, isReloading)
    }

    fun setUpdateDay(updateDay: UpdateDay) {
        this.updateDay.value = updateDay
    }

    fun onTitleClicked(titleGenre: TitleGenre, id: Int) {
        // MANGA, LAB and NOVEL each map to a TitleSelection, and any other genre yields no action.
        val action = when (titleGenre) {
            TitleGenre.MANGA -> {
                TitleSelection.Manga(id)
            }
            TitleGenre.LAB -> {
                TitleSelection.Lab(id)
            }
            TitleGenre.NOVEL -> {
                TitleSelection.Novel(id)
            }
            else -> null
        }
        action?.let { actions.value = RankingTitle(it) }

        // Sent for every click, including genres that produced no action.
        tracker2.trackEvent(TrackingEvent.SeriesTitleClicked(id))
    }
}
