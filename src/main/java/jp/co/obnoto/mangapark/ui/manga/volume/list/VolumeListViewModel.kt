/*
 * Loads a title's volume index for a selected id and exposes the result, the loading state, the
 * API error and one-shot navigation events as LiveData for the screen. An id stored by
 * setSelectedVolume flows through the private selected-volume source into loadVolumes.
 * reloadVolumes repeats that load for the last stored id. The user actions do no loading
 * themselves: each wraps a VolumeListEvent in SpecialEvent and posts it for the view to act on.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.list

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import tracking.Tracker as AnalyticsTracker
import tracking.track
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.remote.volume.VolumeIndexResponse2
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.domain.usecase.volume.GetVolumeIndexUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class VolumeListViewModel(
    private val getVolumeIndexUseCase: GetVolumeIndexUseCase,
    private val tracker: AnalyticsTracker
) : ViewModel(), LifecycleObserver {

    /**
     * Written by loadVolumes, which runs when selectedVolumeLive changes. addSource callbacks run
     * only while this mediator has an active observer, so an id selected before the screen
     * observes it is not loaded until then.
     */
    private val volumeIndexResponse = MediatorLiveData<VolumeIndexResponse2>()
    val volumeIndexResponseLive: LiveData<VolumeIndexResponse2> = volumeIndexResponse

    private val loadingState = MutableLiveData<LoadingState>()
    val loadingStateLive: LiveData<LoadingState> = loadingState

    private val events = MutableLiveData<SpecialEvent<VolumeListEvent>>()
    val eventsLive: LiveData<SpecialEvent<VolumeListEvent>> = events

    private val error = MutableLiveData<ApiError>()
    val errorLive: LiveData<ApiError> = error

    private val selectedVolume = MutableLiveData<Int>()
    private val selectedVolumeLive: LiveData<Int> = selectedVolume

    init {
        volumeIndexResponse.addSource(selectedVolumeLive) { loadVolumes(it) }
    }

    fun retry() {
        events.postValue(SpecialEvent(VolumeListEvent.Retry))
    }

    /**
     * Differs from openVolumeViewerWithoutFree only in the third flag passed to
     * MangaViewerRequest.create: true here and false there. Both build a TitleGenre.COMIC request
     * for the volume id.
     */
    fun openVolumeViewer(volume: Chapter) {
        val uri = MangaViewerRequest.create(
            volume.id,
            true,
            true,
            false,
            TitleGenre.COMIC
        )
        val event = VolumeListEvent.OpenViewer(
            uri = uri
        )
        events.postValue(SpecialEvent(event))
    }

    fun openVolumeViewerWithoutFree(volume: Chapter) {
        val uri = MangaViewerRequest.create(
            volume.id,
            true,
            false,
            false,
            TitleGenre.COMIC
        )
        val event = VolumeListEvent.OpenViewer(
            uri = uri
        )
        events.postValue(SpecialEvent(event))
    }

    fun openVolumeDetail(titleId: Int) {
        events.postValue(SpecialEvent(VolumeListEvent.OpenVolumeDetail(titleId)))
    }

    fun setSelectedVolume(id: Int) {
        selectedVolume.value = id
    }

    fun reloadVolumes(isUserLoading: Boolean = false) {
        // Does nothing until setSelectedVolume has stored an id.
        val id = selectedVolumeLive.value ?: return
        loadVolumes(id, isUserLoading)
    }

    fun openChapterPurchase(volume: Chapter) {
        // A tap before the first successful load is ignored, because the purchase event needs the
        // loaded title metadata and the full chapter list.
        val currentResponse = volumeIndexResponse.value ?: return
        val event = VolumeListEvent.OpenChapterPurchase(
            titleMetaData = currentResponse.titleMetaData,
            initialChapter = volume,
            chapters = currentResponse.chapters
        )
        events.postValue(SpecialEvent(event))
    }

    fun openViewer(request: MangaViewerRequest) {
        val event = VolumeListEvent.OpenViewer(
            uri = request
        )
        events.postValue(SpecialEvent(event))
        tracker.track(request.chapterId)
    }

    private fun loadVolumes(id: Int, isUserLoading: Boolean = false) {
        // isUserLoading picks the starting state: true posts LoadingStarted and false posts
        // IdleState. In both cases Done is posted after the use case returns, on success or
        // failure.
        val state = if (isUserLoading) {
            LoadingState.LoadingStarted
        } else {
            LoadingState.IdleState
        }
        loadingState.postValue(state)
        viewModelScope.launch {
            val result = getVolumeIndexUseCase.execute(id)
            if (result is Result.Success) {
                // The free-message event is posted before the response is set. A success also
                // clears any earlier error so the view can leave its error state.
                if (result.value.shouldShowFreeMessage) {
                    events.postValue(SpecialEvent(VolumeListEvent.ShowFreeMessage))
                }
                volumeIndexResponse.value = result.value
                error.value = null
            } else if (result is Result.Failure) {
                // On failure the previous response stays in place and only the error changes.
                error.value = result.error
            }
            loadingState.postValue(LoadingState.Done)
        }
    }
}
