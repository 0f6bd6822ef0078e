/*
 * Holds the state of one volume's detail screen, keyed by the volumeId read from saved state, and
 * turns taps into one-shot SpecialEvent values posted through LiveData. loadVolume fetches the
 * detail in viewModelScope and writes Loaded plus either the detail or the error into the
 * StateFlow, posting a notice event first when the response asks for one. Most tap handlers build
 * a VolumeViewerRequest and post OpenViewer. onImageClicked puts an ImageState whose closeImage
 * callback clears it again. Analytics go through tracker2, and the view event is sent only once a
 * detail with a volume title is in state.
 */
package jp.co.obnoto.mangapark.ui.comics.volume.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import usecase.GetVolumeUseCase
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
import jp.co.obnoto.mangapark.core.common.ApiResult
import ze.ComicsVolumeDetailState
import ze.ImageState

class ComicsVolumeDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val getVolumeUseCase: GetVolumeUseCase,
    private val tracker2: Tracker
) : ViewModel() {

    private val _state = MutableStateFlow(ComicsVolumeDetailState())
    val state = _state.asStateFlow()

    private val _events = MutableLiveData<SpecialEvent>()
    val events = _events as LiveData<SpecialEvent>

    /**
     * requireNotNull throws at construction if "volumeId" is missing, so every later use can treat
     * the id as present.
     */
    private val volumeId: Int = requireNotNull(savedStateHandle.get<Int>("volumeId"))

    /**
     * With showingLoading true (refreshVolume), the state shows Loading, the whole response
     * replaces the detail, and no view is tracked. With false (reloadVolume, clearError), the
     * state goes Idle, the three access flags of a detail already shown are kept, and the view is
     * tracked.
     */
    private fun loadVolume(showingLoading: Boolean = false) {
        _state.update {
            it.copy(loadStatus = if (showingLoading) LoadStatus.Loading else LoadStatus.Idle)
        }

        viewModelScope.launch {
            when (val result = getVolumeUseCase.execute(volumeId)) {
                is ApiResult.ApiResultSuccess -> {
                    val volumeDetail = result.data
                    // The check runs on every successful load, reloads included, so the notice can
                    // be posted again each time the flag comes back set.
                    if (volumeDetail.isNoticeRequired) {
                        _events.postValue(
                            SpecialEvent(
                                ComicsVolumeDetailEvent.ShowNotice
                            )
                        )
                    }
                    // Example: a shown detail has canOpenViewer true and a reloadVolume response
                    // has false; the state keeps true and takes every other field from the
                    // response. On the first load, or on refreshVolume, the response flags are
                    // used as they come.
                    if (_state.value.volumeDetail != null && !showingLoading) {
                        // Keep the flags of the detail already shown
                        val tempVolumeDetail = _state.value.volumeDetail ?: volumeDetail
                        _state.update {
                            it.copy(
                                loadStatus = LoadStatus.Loaded,
                                volumeDetail = volumeDetail.copy(
                                    canReadPreview = tempVolumeDetail.canReadPreview,
                                    canOpenViewer = tempVolumeDetail.canOpenViewer,
                                    isLocked = tempVolumeDetail.isLocked
                                )
                            )
                        }
                    } else {
                        _state.update {
                            it.copy(
                                loadStatus = LoadStatus.Loaded,
                                volumeDetail = volumeDetail
                            )
                        }
                    }
                    // Tracking runs after the update, so trackVolumeView reads the detail just
                    // stored.
                    if (!showingLoading)
                        trackVolumeView()
                }
                is ApiResult.ApiResultFailure ->
                    _state.update {
                        // A failure keeps any previously shown volumeDetail and only sets Loaded
                        // and the error.
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
            }
        }
    }

    /**
     * Positional arguments are (true, false); openViewerAutoAdvance differs only in the third, and
     * onPreviewViewerClicked uses (false, true).
     */
    private fun openViewer(volumeId: Int) {
        val request = VolumeViewerRequest(
            volumeId,
            true,
            false
        )
        _events.postValue(
            SpecialEvent(
                ComicsVolumeDetailEvent.OpenViewer(
                    request
                )
            )
        )
    }

    private fun openViewerAutoAdvance(volumeId: Int) {
        val request = VolumeViewerRequest(
            volumeId,
            true,
            true
        )
        _events.postValue(
            SpecialEvent(
                ComicsVolumeDetailEvent.OpenViewer(
                    request
                )
            )
        )
    }

    /**
     * onViewerClicked and onVolumeTapped both end in openViewer, so they post identical events.
     */
    fun onViewerClicked(volumeId: Int) = openViewer(volumeId)

    fun onPreviewClicked(volumeId: Int) =
        _events.postValue(SpecialEvent(ComicsVolumeDetailEvent.PreviewTapped(volumeId)))

    fun onRelatedClicked(comicsId: Int) =
        _events.postValue(SpecialEvent(ComicsVolumeDetailEvent.RelatedTapped(comicsId)))

    fun onSeriesClicked(seriesId: Int) =
        _events.postValue(SpecialEvent(ComicsVolumeDetailEvent.SeriesTapped(seriesId)))

    fun onPreviewViewerClicked(volumeId: Int) {
        val request = VolumeViewerRequest(
            volumeId,
            false,
            true
        )
        _events.postValue(
            SpecialEvent(
                ComicsVolumeDetailEvent.OpenViewer(
                    request
                )
            )
        )
    }

    fun onVolumeTapped(volume: Volume) {
        openViewer(volume.id)
    }

    fun onVolumeViewerClicked(volume: Volume) {
        openViewerAutoAdvance(volume.id)
    }

    fun onAuthorClicked(authorId: Int, author: String) {
        _events.postValue(
            SpecialEvent(
                ComicsVolumeDetailEvent.OpenAuthor(
                    authorId,
                    author
                )
            )
        )
    }

    /**
     * The tap is ignored until a detail is loaded. saveImage captures the series id at tap time,
     * so it tracks that id even if a later load changes the detail.
     */
    fun onImageClicked(imageUrl: String) {
        val volumeDetail = _state.value.volumeDetail ?: return
        val comicsId = volumeDetail.seriesId
        _state.update {
            it.copy(
                image = ImageState(
                    imageUrl = imageUrl,
                    saveImage = {
                        tracker2.track(
                            AnalyticsEvent.ImageSave(
                                comicsId = comicsId,
                                volumeId = volumeId,
                                type = "comic"
                            )
                        )
                    },
                    closeImage = { _state.update { it.copy(image = null) } }
                )
            )
        }
    }

    fun onTrackScreen() {
        trackVolumeView()
    }

    fun reloadVolume() = loadVolume(false)

    fun refreshVolume() = loadVolume(true)

    /**
     * The error is cleared before loading, so a failing retry sets it again through loadVolume's
     * failure branch.
     */
    fun clearError() {
        _state.update { it.copy(error = null) }
        loadVolume()
    }

    private fun trackVolumeView() {
        val volumeDetail = _state.value.volumeDetail ?: return
        // No event is tracked while the detail has no volume or the volume has no title.
        val seriesTitle = volumeDetail.volume?.title ?: return
        tracker2.track(
            AnalyticsEvent.VolumeViewed(
                volumeId = volumeId,
                seriesTitle = seriesTitle
            )
        )
    }

    fun onShareClicked() {
        // Sharing is ignored until a detail is loaded.
        val volume = _state.value.volumeDetail ?: return
        _events.postValue(
            SpecialEvent(
                ComicsVolumeDetailEvent.ShareVolume(
                    volume.volume,
                    volume.shareUrl
                )
            )
        )
    }
}
