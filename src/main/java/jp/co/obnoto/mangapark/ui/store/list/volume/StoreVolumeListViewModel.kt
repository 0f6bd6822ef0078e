/*
 * Loads the last-updated volume list and turns row actions into navigation requests, all exposed
 * as read-only live data. refresh starts a fetch in the view model's coroutine scope that stores
 * the list, clears or sets the error, and finally posts Done. The read, preview and menu actions
 * post navigation events built from a chapter or an id. Opening a volume's detail also needs the
 * loaded list, so it depends on an earlier successful refresh.
 */
package jp.co.obnoto.mangapark.ui.store.list.volume

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import tracking.Tracker as AnalyticsTracker
import tracking.trackMangaViewer
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.response.store.VolumeIndexResponse
import jp.co.obnoto.mangapark.domain.usecase.store.GetComicIndexByLastUpdatedUseCase
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event
import jp.co.obnoto.mangapark.core.common.ApiResult as Result
import jp.co.obnoto.mangapark.view.common.LoadingState

import kotlinx.coroutines.launch

class StoreVolumeListViewModel(private val getComicIndexByLastUpdated: GetComicIndexByLastUpdatedUseCase,
                               private val tracker: AnalyticsTracker) : ViewModel(), LifecycleObserver {

    /**
     * No sources are added to this mediator. It is set only by a successful fetch, and
     * openVolumeDetail reads its current value.
     */
    private val volumeIndexResult = MediatorLiveData<VolumeIndexResponse>()
    val volumeIndexLiveData: LiveData<VolumeIndexResponse> = volumeIndexResult

    private val refreshState = MutableLiveData<LoadingState>()
    val refreshStateLiveData: LiveData<LoadingState> = refreshState

    private val navigationEvent = MutableLiveData<Event<VolumeListNavigation>>()
    val navigationEventLiveData: LiveData<Event<VolumeListNavigation>> = navigationEvent

    private val errorMessage = MutableLiveData<ApiError>()
    val errorMessageLiveData: LiveData<ApiError> = errorMessage

    fun emitDefaultNavigation() {
        navigationEvent.postValue(Event(VolumeListNavigation.Default))
    }

    fun refresh(setLoadingState: Boolean = false) {
        listenForUpdateList(setLoadingState)
    }

    fun readVolume(volume: Chapter) {
        val request = MangaViewerRequest.create(
            id = volume.id,
            openViewer = true,
            openVolumeOnError = true,
            isPreview = false,
            genre = TitleGenre.COMIC
        )
        navigationEvent.postValue(Event(VolumeListNavigation.ReadVolume(request = request)))
    }

    /**
     * Builds the same request as readVolume, except that openVolumeOnError is false.
     */
    fun previewVolume(volume: Chapter) {
        val request = MangaViewerRequest.create(
            id = volume.id,
            openViewer = true,
            openVolumeOnError = false,
            isPreview = false,
            genre = TitleGenre.COMIC
        )
        navigationEvent.postValue(Event(VolumeListNavigation.ReadVolume(request = request)))
    }

    /**
     * Unlike the row actions, this sets openViewer to false. It also records a viewer event with
     * the tracker after posting the navigation.
     */
    fun readVolumeById(volumeId: Int) {
        val request = MangaViewerRequest.create(
            id = volumeId,
            openViewer = false,
            openVolumeOnError = true,
            isPreview = false,
            genre = TitleGenre.COMIC
        )
        navigationEvent.postValue(Event(VolumeListNavigation.ReadVolume(request = request)))
        tracker.trackMangaViewer(mangaViewerId = request.id)
    }

    fun openVolumeMenu(volumeId: Int) {
        navigationEvent.postValue(Event(VolumeListNavigation.OpenVolumeMenu(volumeId = volumeId)))
    }

    fun openVolumeDetail(volume: Chapter) {
        // Does nothing until a list has loaded, because the comic and series info come from the
        // stored response.
        volumeIndexResult.value?.let {
            navigationEvent.postValue(Event(VolumeListNavigation.OpenVolumeDetail(it.comicInfo, volume, it.seriesInfo)))
        }
    }

    private fun listenForUpdateList(setLoadingState: Boolean) {
        refreshState.postValue(if (setLoadingState) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = getComicIndexByLastUpdated.execute()) {
                is Result.Success -> {
                    result.value.apply {
                        // When hasNext is set, ScrollToTop is posted before the list is stored.
                        // postValue defers to the main thread while the list is set directly, so
                        // observers see the new list before the scroll event.
                        if (hasNext) navigationEvent.postValue(Event(VolumeListNavigation.ScrollToTop))
                    }.also {
                        volumeIndexResult.value = it
                    }
                    // Clears any earlier error after a success.
                    errorMessage.value = null
                }

                is Result.Failure -> {
                    errorMessage.value = result.value
                }
            }
            refreshState.postValue(LoadingState.Done)
        }
    }
}
