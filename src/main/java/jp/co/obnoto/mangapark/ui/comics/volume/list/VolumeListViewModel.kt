/*
 * Holds the volume list state for one comics id and turns taps into one-shot SpecialEvent values.
 * loadList fetches the list view data and stores it. When the response sets needsReload, it
 * installs an ErrorHandler in the state through reloadVolumes. That handler's callbacks remove it
 * again, and one of them also posts ReloadFailed. The sort handlers act only when the current
 * order is the opposite one. They rewrite the list in state with isReload true, then persist the
 * order through the use case while loadStatus goes Idle and back to Loaded.
 */
package jp.co.obnoto.mangapark.ui.comics.volume.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bf.VolumeListState
import usecase.GetVolumeListViewDataUseCase
import usecase.SaveVolumeListSortOrderUseCase
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.model.request.VolumeViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import nf.ErrorHandler
import rd.SortOrder
import jp.co.obnoto.mangapark.core.common.ApiResult

class VolumeListViewModel(
    savedStateHandle: SavedStateHandle,
    private val getVolumeListViewDataUseCase: GetVolumeListViewDataUseCase,
    private val saveVolumeListSortOrderUseCase: SaveVolumeListSortOrderUseCase,
    private val tracker2: Tracker
) : ViewModel() {

    private val _state = MutableStateFlow(VolumeListState())
    val state = _state.asStateFlow()

    private val _events = MutableLiveData<SpecialEvent>()
    val events = _events as LiveData<SpecialEvent>

    /**
     * requireNotNull throws at construction if "comicsId" is missing.
     */
    private val comicsId: Int = requireNotNull(savedStateHandle.get<Int>("comicsId"))

    private fun loadList(
        showingLoading: Boolean = false,
        isReload: Boolean = false
    ) {
        // The Loading or Idle status is set inside the coroutine, just before the fetch starts.
        viewModelScope.launch {
            _state.update {
                it.copy(loadStatus = if (showingLoading) LoadStatus.Loading else LoadStatus.Idle)
            }
            when (val result = getVolumeListViewDataUseCase.execute(comicsId = comicsId)) {
                is ApiResult.ApiResultSuccess -> {
                    val volumeDetail = result.data
                    _state.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            volumeList = volumeDetail.copy(isReload = isReload)
                        )
                    }
                    // needsReload does not fetch again; reloadVolumes only puts an ErrorHandler
                    // into the state.
                    if (volumeDetail.needsReload) {
                        reloadVolumes()
                    }
                    // The spinner path (refreshListWithSpinner) skips view tracking; the plain
                    // refresh and clearListError track it.
                    if (!showingLoading) trackListView()
                }
                is ApiResult.ApiResultFailure -> _state.update {
                    // A failure keeps any previously loaded volumeList and only sets Loaded and
                    // the error.
                    it.copy(
                        loadStatus = LoadStatus.Loaded,
                        error = result.error
                    )
                }
            }
        }
    }

    fun refreshList() {
        loadList()
    }

    fun refreshListWithSpinner() {
        loadList(showingLoading = true)
    }

    fun onTrackScreen() {
        trackListView()
    }

    fun onSeriesClicked(comicsId: Int) {
        _events.postValue(SpecialEvent(VolumeListEvent.SeriesTapped(comicsId)))
    }

    fun onVolumeTapped(volume: Volume) {
        openViewer(volume.id)
    }

    /**
     * Same request arguments as the detail screen's preview, (false, true).
     */
    fun onPreviewClicked(volumeId: Int) {
        val request = VolumeViewerRequest(
            volumeId,
            false,
            true
        )
        _events.postValue(
            SpecialEvent(
                VolumeListEvent.OpenViewer(
                    request
                )
            )
        )
    }

    fun onPlaceholderClicked() {
        _events.postValue(SpecialEvent(VolumeListEvent.Placeholder))
    }

    fun onViewerClicked(id: Int) {
        openViewer(id)
    }

    private fun openViewer(volumeId: Int) {
        val request = VolumeViewerRequest(volumeId, true, false)
        _events.postValue(
            SpecialEvent(
                VolumeListEvent.OpenViewer(request)
            )
        )
    }

    /**
     * Ignored until a list is loaded, since the event also carries the list's seriesTitle.
     */
    fun onVolumeSelected(volume: Volume) {
        val volumeListState = _state.value.volumeList ?: return
        _events.postValue(
            SpecialEvent(
                VolumeListEvent.VolumeTapped(
                    volume, volumeListState.seriesTitle
                )
            )
        )
    }

    fun onVolumeViewerClicked(volume: Volume) {
        val request = VolumeViewerRequest(volume.id, true, true)
        _events.postValue(SpecialEvent(VolumeListEvent.OpenViewer(request)))
    }

    private fun updateSortOrder(sortOrder: SortOrder) {
        // The result of execute is not inspected, so loadStatus returns to Loaded once the call
        // returns.
        viewModelScope.launch {
            _state.update {
                it.copy(loadStatus = LoadStatus.Idle)
            }
            saveVolumeListSortOrderUseCase.execute(comicsId, sortOrder)
            _state.update {
                it.copy(loadStatus = LoadStatus.Loaded)
            }
        }
    }

    fun onRetryClicked() {
        reloadVolumes()
    }

    /**
     * The action callback uses the value setter, which LiveData requires on the main thread,
     * unlike postValue used elsewhere here.
     */
    private fun reloadVolumes() = _state.update {
        it.copy(
            errorHandler = ErrorHandler(
                handler = {
                    clearLoading()
                },
                action = {
                    _events.value = SpecialEvent(VolumeListEvent.ReloadFailed)
                    clearLoading()
                }
            )
        )
    }

    /**
     * The state is updated before the order is saved, so the list reacts at once. volumes is a new
     * list with the same elements in their current order.
     */
    private fun applySortOrder(sortOrder: SortOrder) {
        (_state.value.volumeList ?: return).let {
            _state.update { state ->
                state.copy(
                    volumeList = it.copy(
                        volumes = _state.value.volumeList?.volumes?.toList() ?: emptyList(),
                        sortOrder = sortOrder,
                        isReload = true
                    )
                )
            }
        }
        updateSortOrder(sortOrder)
    }

    fun onSortDescClicked() {
        // Example: with ASC shown, a tap applies DESC; a second tap does nothing because the order
        // is no longer ASC. With no list loaded, the comparison is false and nothing happens.
        if (_state.value.volumeList?.sortOrder == SortOrder.ASC)
            applySortOrder(SortOrder.DESC)
    }

    fun onSortAscClicked() {
        if (_state.value.volumeList?.sortOrder == SortOrder.DESC)
            applySortOrder(SortOrder.ASC)
    }

    /**
     * Clears the error and refetches without a spinner, so a failing retry sets the error again.
     */
    fun clearListError() {
        _state.update { it.copy(error = null) }
        loadList()
    }

    private fun clearLoading() = _state.update {
        it.copy(errorHandler = null)
    }

    private fun trackListView() {
        // Tracking is skipped while no list is loaded or its title is null.
        val seriesTitle = _state.value.volumeList?.title ?: return
        tracker2.track(
            AnalyticsEvent.VolumeListView(
                comicsId = comicsId,
                seriesTitle = seriesTitle
            )
        )
    }
}
