/*
 * Backs the store's new-volume list: loadVolumes fetches the comic index ordered by last update
 * into a StateFlow of status, index and error. Every user action becomes a one-shot LiveData
 * event, most often a Viewer request built from a VolumeViewerRequest. onRefresh, onRetry and
 * onPullToRefresh reload, and only onRefresh clears the error first. onVolumeDetail needs a loaded
 * index and does nothing before one exists.
 */
package jp.co.obnoto.mangapark.ui.store.list.new_volume

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import newvolume.NewVolumeUiState
import comicusecase.GetComicIndexByLastUpdatedUseCase
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.model.request.VolumeViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import common.LoadStatus
import common.SpecialEvent
import result.ApiResult

class StoreNewVolumeListViewModel(private val getComicIndexByLastUpdated: GetComicIndexByLastUpdatedUseCase,
                                  private val tracker2: Tracker): ViewModel() {

    private val uiState = MutableStateFlow(NewVolumeUiState())
    val uiStateFlow = uiState.asStateFlow()

    private val _events = MutableLiveData<SpecialEvent<StoreNewVolumeListEvent>>()
    val events: LiveData<SpecialEvent<StoreNewVolumeListEvent>> = _events

    fun onVolumeIdClick(id: Int) {
        // Shares requestVolumeViewer with onVolumeRead, so both produce the same true/false flag
        // pair for a given id.
        requestVolumeViewer(id)
    }

    fun onRefresh() {
        uiState.update { it.copy(error = null) }

        loadVolumes()
    }

    fun onRetry() {
        // Unlike onRefresh, this keeps the current error in the state while the reload runs.
        loadVolumes()
    }

    fun onEmptyStateShown() {
        _events.postValue(SpecialEvent(StoreNewVolumeListEvent.EmptyState))
    }

    fun onVolumeDetail(volume: Volume) {
        // uiStateFlow exposes the same value as uiState; this returns without posting an event
        // until an index has loaded.
        val comicIndex = uiStateFlow.value.comicIndex ?: return
        _events.postValue(SpecialEvent(StoreNewVolumeListEvent.VolumeDetail(volume, comicIndex.detailData)))
    }

    fun onVolumeSample(id: Int) {
        // The flag pair differs per entry point: false/true for the sample, true/true for open and
        // true/false in requestVolumeViewer.
        val request = VolumeViewerRequest(id, false, true)

        _events.postValue(SpecialEvent(StoreNewVolumeListEvent.Viewer(request)))
    }

    fun onVolumeOpen(volume: Volume) {
        val request = VolumeViewerRequest(volume.id, true, true)

        _events.postValue(SpecialEvent(StoreNewVolumeListEvent.Viewer(request)))
    }

    fun onVolumeTap(id: Int) {
        // Posts the raw id as a VolumeTap event without building a viewer request, unlike
        // onVolumeIdClick.
        _events.postValue(SpecialEvent(StoreNewVolumeListEvent.VolumeTap(id)))
    }

    private fun requestVolumeViewer(id: Int) {
        val request = VolumeViewerRequest(id, true, false)

        _events.postValue(SpecialEvent(StoreNewVolumeListEvent.Viewer(request)))
    }

    fun onVolumeRead(volume: Volume) {
        requestVolumeViewer(volume.id)
    }

    private fun loadVolumes(isPullToRefresh: Boolean = false) {
        // Pull-to-refresh shows Loading and other callers show Idle; both the Success and Failure
        // branches then set Loaded.
        uiState.update {
            it.copy(loadStatus = when(isPullToRefresh) {
                true -> LoadStatus.Loading
                false -> LoadStatus.Idle
            })
        }

        viewModelScope.launch {
            when(val response = getComicIndexByLastUpdated.execute()) {
                is ApiResult.Success -> {
                    uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            comicIndex = response.value,
                            error = null
                        )
                    }
                }
                is ApiResult.Failure -> {
                    // comicIndex is kept on failure, which matters for the hasNext check that
                    // follows the when.
                    uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = response.value
                        )
                    }
                }
            }

            // 次ページが存在する場合
            if(uiState.value.comicIndex?.hasNext == true) {
                // This check sits outside the when, so it also runs after a Failure: if an earlier
                // load left an index with hasNext true, Refresh is posted again even though this
                // request failed.
                _events.postValue(SpecialEvent(StoreNewVolumeListEvent.Refresh))
            }
        }
    }

    fun trackScreenView() = tracker2.track(AnalyticsEvent.StoreNewVolumeListScreenView)

    /**
     * Only this path shows Loading while the request runs.
     */
    fun onPullToRefresh() = loadVolumes(true)
}
