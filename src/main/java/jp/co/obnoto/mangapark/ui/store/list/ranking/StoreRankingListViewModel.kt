/*
 * Loads the volume ranking into a VolumeRankingState flow and turns taps into one-shot events on a
 * LiveData: viewer requests, purchase, title, search and navigate-up. fetchVolumes is the only
 * caller of the use case, reached through reload, refresh and resetFilter, and none of these runs
 * on construction. The viewer entry points differ only in the free and trial flags they put on
 * VolumeViewerRequest. openPurchase needs a page to have loaded first.
 */
package jp.co.obnoto.mangapark.ui.store.list.ranking

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import usecase.GetVolumeRankingUseCase
import rankinglist.VolumeRankingState
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.model.request.VolumeViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import tracking.track
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.core.common.ApiResult

class StoreRankingListViewModel(
    private val getVolumeRankingUseCase: GetVolumeRankingUseCase,
    private val tracker2: Tracker,
) : ViewModel() {

    private val _uiState = MutableStateFlow(VolumeRankingState())
    val uiState: StateFlow<VolumeRankingState> = _uiState.asStateFlow()

    /**
     * postValue may be called from any thread. If several values are posted before the main thread
     * delivers them, observers get only the last one.
     */
    private val _commands = MutableLiveData<SpecialEvent<StoreRankingListEvent>>()
    val commands: LiveData<SpecialEvent<StoreRankingListEvent>> = _commands

    /**
     * With refresh true the status becomes Loading, otherwise Idle, before a new request is
     * launched without cancelling earlier ones.
     */
    private fun fetchVolumes(refresh: Boolean = false) {
        _uiState.update {
            it.copy(
                status = if (refresh) LoadStatus.Loading else LoadStatus.Idle,
            )
        }
        viewModelScope.launch {
            val res = getVolumeRankingUseCase()
            when (res) {
                is ApiResult.ApiResultSuccess -> {
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            volumeRankingPage = res.value,
                            error = null,
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            error = res.exception,
                        )
                    }
                }
            }

            // This check runs after either branch, so after a failure it tests the page kept from
            // an earlier success. If no page has ever loaded, the safe call gives null and nothing
            // is posted.
            if (_uiState.value.volumeRankingPage?.isLastPage() == true) {
                _commands.postValue(SpecialEvent(StoreRankingListEvent.LastPageReached))
            }
        }
    }

    /**
     * Builds a free, non-trial viewer request. openFreeVolume and openVolume both end here, and
     * openVolume takes the id from the Volume.
     */
    private fun openFreeViewer(volumeId: Int) {
        val volumeViewerRequest =
            VolumeViewerRequest(volumeId, isFree = true, isTrial = false)
        _commands.postValue(SpecialEvent(StoreRankingListEvent.Viewer(volumeViewerRequest)))
    }

    fun openFreeVolume(volumeId: Int) {
        openFreeViewer(volumeId)
    }

    fun openPurchase(volume: Volume) {
        // Does nothing until a ranking page has loaded, because the event carries that page's key
        // alongside the volume.
        val volumeRankingPage = _uiState.value.volumeRankingPage ?: return
        _commands.postValue(SpecialEvent(StoreRankingListEvent.Purchase(volume, volumeRankingPage.key())))
    }

    /**
     * The flags here are trial but not free, while openSampleVolume sets both free and trial.
     */
    fun openTrialVolume(volumeId: Int) {
        val volumeViewerRequest = VolumeViewerRequest(volumeId, isFree = false, isTrial = true)
        _commands.postValue(SpecialEvent(StoreRankingListEvent.Viewer(volumeViewerRequest)))
    }

    fun openSampleVolume(volume: Volume) {
        val volumeViewerRequest = VolumeViewerRequest(volume.id, isFree = true, isTrial = true)
        _commands.postValue(SpecialEvent(StoreRankingListEvent.Viewer(volumeViewerRequest)))
    }

    fun resetFilter() {
        // The error is cleared at once, while the status stays Idle, as fetchVolumes sets it,
        // until the response arrives.
        _uiState.update { it.copy(error = null) }
        fetchVolumes()
    }

    fun openVolume(volume: Volume) {
        openFreeViewer(volume.id)
    }

    fun openTitle(titleId: Int) {
        _commands.postValue(SpecialEvent(StoreRankingListEvent.OpenComic(titleId)))
    }

    fun reload() {
        fetchVolumes()
    }

    fun onNavigateUp() {
        _commands.postValue(SpecialEvent(StoreRankingListEvent.NavigateUp))
    }

    fun openSearch() {
        _commands.postValue(SpecialEvent(StoreRankingListEvent.Search))
    }

    fun trackImpression() {
        tracker2.track(AnalyticsEvent.RankingListImpression)
    }

    fun refresh() {
        fetchVolumes(refresh = true)
    }
}
