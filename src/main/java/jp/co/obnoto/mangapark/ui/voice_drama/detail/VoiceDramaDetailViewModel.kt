/*
 * Drives the voice drama detail screen for one title id read from SavedStateHandle. loadDrama
 * fetches that title's detail into VoiceDramaState, exposed as stateFlow. Chapter taps, unlock
 * results, share and event taps become DramaEffect values posted on events through postValue.
 * LiveData keeps only the latest value if several are posted before the main thread dispatches
 * them.
 */
package jp.co.obnoto.mangapark.ui.voice_drama.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.Chapter
import jp.co.obnoto.mangapark.model.Event
import entity.ChapterAccessType
import dramausecase.DramaResponseUseCase
import apiresult.ApiResult
import analytics.Tracker
import analytics.AnalyticsEvent
import analytics.ScreenEvent
import voicedrama.VoiceDramaState
import common.LoadStatus
import common.SpecialEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VoiceDramaDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val getDramaResponseUseCase: DramaResponseUseCase,
    private val tracker2: Tracker
) : ViewModel() {

    //region StateFlows

    private val mutableState = MutableStateFlow(VoiceDramaState())
    /**
     * Read-only view; all writes go through mutableState.update copies.
     */
    val stateFlow: StateFlow<VoiceDramaState> = mutableState.asStateFlow()

    //endregion

    //region LiveDatas

    private val mutableEvents = MutableLiveData<SpecialEvent>()
    val events: LiveData<SpecialEvent> = mutableEvents

    //endregion

    //region Properties

    /**
     * Paramsから取得するもの
     */
    private val titleId: Int = checkNotNull(savedStateHandle.get<Int>(KEY_TITLE_ID))

    // endregion

    //region Load Actions

    private fun loadDrama(firstCalled: Boolean = false) {
        // Only refreshDrama passes true and gets the Loading status; retry and clearError pass
        // false and get Idle.
        val initialStatus =
            (if (firstCalled) LoadStatus.Loading else LoadStatus.Idle)
        mutableState.update { it.copy(status = initialStatus) }
        viewModelScope.launch {
            when (val result = getDramaResponseUseCase(titleId)) {
                is ApiResult.Success -> {
                    mutableState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            detail = result.value
                        )
                    }

                    // A page view is tracked only for loads with firstCalled false. It must run
                    // after the update above, because trackPageView reads detail from state.
                    if (!firstCalled) {
                        trackPageView()
                    }
                }
                is ApiResult.Failure -> {
                    // On failure, any previously loaded detail stays in state.
                    mutableState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }
        }
    }

    /**
     * Callers pick the flags: chapter taps pass (true, false), unlocks (false, true) and locks
     * (false, false).
     */
    private fun postPlaybackState(
        finishedChapterId: Int,
        justMovedToNextMovie: Boolean,
        isOpenNextEpisodeIfNeeded: Boolean
    ) {
        mutableEvents.postValue(
            SpecialEvent(
                DramaEffect.Playback(
                    finishedChapterId,
                    justMovedToNextMovie,
                    isOpenNextEpisodeIfNeeded
                )
            )
        )
    }

    private fun trackPageView() {
        // Returns without tracking if no detail is loaded or its episode is null.
        val detail = mutableState.value.detail ?: return
        val followingChapters = detail.episode ?: return
        tracker2.trackScreen(ScreenEvent.PageView(titleId, followingChapters.title))
    }

    // endregion

    // region Callbacks

    fun onEvent(event: Event) {
        tracker2.track(AnalyticsEvent.VoiceDramaEventTap(event.id))
        mutableEvents.postValue(SpecialEvent(DramaEffect.EventDetail(event)))
    }

    fun onChapterClicked(chapter: Chapter) {
        // Taps are ignored until a detail has loaded. A chapter that is not FREE and not unlocked
        // opens purchase; any other chapter plays.
        val detail = mutableState.value.detail ?: return
        // 購入/解放ダイアログ表示
        if (chapter.accessType != ChapterAccessType.FREE && !chapter.isUnlocked) {
            mutableEvents.postValue(
                SpecialEvent(
                    DramaEffect.Purchase(
                        chapter,
                        detail.id,
                        detail.episode.id,
                        titleId,
                        detail.episode.title
                    )
                )
            )
        } else {
            // 無料/解放済みなので再生
            postPlaybackState(chapter.id, true, false)
        }
    }

    fun onEpisodeUnlocked(chapterId: Int) {
        postPlaybackState(chapterId, false, true)
    }

    fun onEpisodeLocked(chapterId: Int) {
        postPlaybackState(chapterId, false, false)
    }

    /**
     * The error is cleared first, then the drama reloads with firstCalled false, which also tracks
     * a page view on success.
     */
    fun clearError() {
        mutableState.update { it.copy(error = null) }
        loadDrama()
    }

    fun onShareClicked() {
        // Sharing needs detail, episode and sns all present; if any is null, no effect is posted.
        val detail = mutableState.value.detail ?: return
        val followingChapters = detail.episode ?: return
        val sns = followingChapters.sns ?: return
        mutableEvents.postValue(SpecialEvent(DramaEffect.Share(sns)))
    }

    fun retry() {
        // Same load as clearError, but the existing error is not cleared beforehand.
        loadDrama()
    }

    fun refreshDrama() {
        loadDrama(true)
    }

    // endregion

    companion object {
        /**
         * The Int title id must be stored under this key in SavedStateHandle, or construction
         * fails.
         */
        private const val KEY_TITLE_ID = "key_title_id"
    }
}
