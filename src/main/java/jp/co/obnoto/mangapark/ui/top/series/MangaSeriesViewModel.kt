/*
 * Loads the titles for one update day and exposes them, together with loading state and errors, as
 * LiveData. The init block picks today's day, or Monday when no UpdateDay matches. It also
 * registers mutableUpdateDay as a source of mutableTitleIndexes, so each day change starts
 * loadTitleIndexes. A load clears the list, hands the previous job to cancelJob and runs the use
 * case in viewModelScope. The result sets either the titles or the error, and the state then
 * becomes Done. refresh reloads the current day and can signal LoadingStarted.
 */
package jp.co.obnoto.mangapark.ui.top.series

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.domain.common.Result
import jp.co.obnoto.mangapark.domain.usecase.title.GetTitleIndexByUpdateDayUseCase
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.ui.top.TopViewModelDelegate
import jp.co.obnoto.mangapark.util.TimeFormatter
import jp.co.obnoto.mangapark.util.coroutine.cancelJob
import jp.co.obnoto.mangapark.util.updateValue
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 連載マンガ ViewModel
 */
class MangaSeriesViewModel(
    topViewModelDelegate: TopViewModelDelegate,
    private val getTitleIndexByUpdateDayUseCase: GetTitleIndexByUpdateDayUseCase
) : ViewModel(), LifecycleObserver, TopViewModelDelegate by topViewModelDelegate {

    private var titleIndexJob: Job? = null
    private val mutableViewState = MutableLiveData<LoadingState>()
    val viewState: LiveData<LoadingState> = mutableViewState

    // 曜日別の作品一覧
    private val mutableTitleIndexes = MediatorLiveData<List<TitleIndex>>()
    val titleIndexes: LiveData<List<TitleIndex>> = mutableTitleIndexes

    private val mutableUpdateDay: MutableLiveData<UpdateDay> = MutableLiveData()
    val updateDay: LiveData<UpdateDay> = mutableUpdateDay

    private val errorEvent = MutableLiveData<ApiError>()
    val error: LiveData<ApiError> = errorEvent

    init {
        // デフォルトの曜日指定
        selectDefaultUpdateDay()

        // A MediatorLiveData source fires only while titleIndexes has an active observer. The
        // default day set just above is delivered once observation starts.
        mutableTitleIndexes.addSource(mutableUpdateDay) {
            // 曜日が変化する度に、表示曜日の読み込みを開始する
            loadTitleIndexes(it)
        }
    }

    /**
     * 現在の曜日をデフォルト値とする（該当なしは月曜）
     */
    private fun selectDefaultUpdateDay() {
        val day = TimeFormatter.dayOfWeek()
        val updateDay = UpdateDay.values().find {
            it.id == day
        } ?: UpdateDay.MON
        setUpdateDay(updateDay)
    }

    fun setUpdateDay(updateDay: UpdateDay) {
        updateValue(mutableUpdateDay, updateDay)
    }

    fun onTitleSelected(titleGenre: TitleGenre, titleId: Int) {
        onTopDelegateAction(TopDelegateAction.OpenTitleGenre(titleGenre, titleId))
    }

    /**
     * Does nothing while mutableUpdateDay holds no value.
     */
    fun refresh(isLoading: Boolean = false) {
        mutableUpdateDay.value?.let {
            loadTitleIndexes(it, isLoading)
        }
    }

    private fun loadTitleIndexes(updateDay: UpdateDay, isLoading: Boolean = false) {
        mutableViewState.postValue(if (isLoading) LoadingState.LoadingStarted else LoadingState.IdleState)

        // The old list is cleared first so the previous day's titles are not shown while the new
        // ones load.
        mutableTitleIndexes.postValue(emptyList())
        cancelJob(titleIndexJob)
        // Only the latest job is kept in titleIndexJob, so each later load can cancel just the one
        // before it.
        titleIndexJob = viewModelScope.launch {
            when (val result = getTitleIndexByUpdateDayUseCase(updateDay)) {
                is Result.Success<List<TitleIndex>> -> {
                    mutableTitleIndexes.postValue(result.data)
                    // Posting null on success lets observers clear an error shown by an earlier
                    // failed load.
                    errorEvent.postValue(null)
                }
                is Result.Failure<List<TitleIndex>> -> {
                    errorEvent.postValue(result.error)
                }
            }
            // Done is posted after both outcomes, so the loading state also ends when the request
            // fails.
            mutableViewState.postValue(LoadingState.Done)
        }
    }
}
