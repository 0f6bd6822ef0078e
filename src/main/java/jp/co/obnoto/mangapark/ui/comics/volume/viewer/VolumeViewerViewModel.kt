/*
 * Runs a volume reader screen. It loads viewer data for a VolumeViewerRequest, tracks the current
 * page in single-page and two-page spread layouts, saves reading progress, and tells the screen
 * what to do through one-shot ViewerEvent values on events. setVolumeRequest or restoreState
 * stores the request and loads data into viewerData. Page callbacks then update the indices,
 * republish the page LiveData and save or clear the last-read page. Leaving the volume (another
 * volume, a dispatched Event, close) first closes the viewer through CloseViewerUseCase; follow-up
 * actions are queued and run only on success, and on error a retry is attached and an error shown.
 */
package jp.co.obnoto.mangapark.ui.comics.volume.viewer

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import volumeviewer.GetVolumeViewerViewDataUseCase

import viewer.ClearLastReadPageNumberUseCase
import viewer.CloseViewerUseCase
import viewer.SaveLastReadPageNumberUseCase

import inappreview.SaveViewerViewingDaysUseCase
import inappreview.ShouldInAppReviewUseCase

import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.model.BillingItem
import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.EventCategory
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.model.request.VolumeViewerRequest

import viewdata.ViewerData

import kk.k_2

import analytics.AnalyticsEvent
import analytics.Tracker

import uistate.LoadStatus
import uistate.SpecialEvent

import entity.LastReadPage
import entity.PageItem
import entity.PurchaseType
import entity.singlePageIndex
import entity.spreadPageIndex
import entity.toInfo

import pagecount.SinglePageCount
import pagecount.SpreadPageCount

import apiresult.ApiResult
import apiresult.successValue

import util.safeLet

/**
 * All work goes through the injected use cases and the tracker. The screen must add this as an
 * observer of its lifecycle for onCreate and onResume to run.
 */
class VolumeViewerViewModel(
    private val getVolumeViewerViewData: GetVolumeViewerViewDataUseCase,
    private val saveLastReadPageNumber: SaveLastReadPageNumberUseCase,
    private val clearLastReadPageNumber: ClearLastReadPageNumberUseCase,
    private val saveViewerViewingDays: SaveViewerViewingDaysUseCase,
    private val shouldInAppReview: ShouldInAppReviewUseCase,
    private val closeViewer: CloseViewerUseCase,
    private val tracker: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Set to Idle when loadVolume, saveLastReadPage or clearLastReadPage starts, and to Loaded
     * when that call's coroutine ends.
     */
    private val _loadStatus = MutableLiveData<LoadStatus>()
    val loadStatus: LiveData<LoadStatus> = _loadStatus

    /**
     * Holds the raw ApiResult; readers go through successValue, so an error result makes the page
     * counts 0 and turns most actions into no-ops.
     */
    private val _viewerData = MutableLiveData<ApiResult<ViewerData>>()
    val viewerData: LiveData<ApiResult<ViewerData>> = _viewerData

    /**
     * A single LiveData carries every screen command, so when one call sets several values in a
     * row (ShowPage, then Reset or ShowUi), an observer that is not active receives only the last
     * one.
     */
    private val _events = MutableLiveData<SpecialEvent<ViewerEvent>>()
    val events: LiveData<SpecialEvent<ViewerEvent>> = _events

    /**
     * Starts in single-page mode and is changed only by enableSpreadMode and disableSpreadMode.
     */
    private val _isSpreadMode = MutableLiveData(false)
    val isSpreadMode: LiveData<Boolean> = _isSpreadMode

    /**
     * Both page LiveData are written only by updatePages.
     */
    private val _spreadPage = MutableLiveData(0)
    val spreadPage: LiveData<Int> = _spreadPage

    private val _singlePage = MutableLiveData(0)
    val singlePage: LiveData<Int> = _singlePage

    /**
     * Set only through setVolumeRequest; while it is null, every close path returns early and
     * saved progress falls back to volume id 0.
     */
    var volumeRequest: VolumeViewerRequest? = null
        private set

    /**
     * onPageChanged writes the same raw page into both indices; toggling spread mode converts one
     * index into the other through the spread pages' index mapping.
     */
    private var spreadPageIndex = 0

    private var singlePageIndex = 0

    /**
     * Mirrors the last ShowUi or HideUi event so that onUiToggle knows which one to send next.
     */
    private var isUiVisible = true

    // Callbacks queued after the viewer has been closed on the server
    private val closeCallbacks = k_2<() -> Unit>()

    /**
     * Stores the request first so that saveState can persist it, then starts loading at once.
     */
    fun setVolumeRequest(request: VolumeViewerRequest) {
        volumeRequest = request
        loadVolume(request)
    }

    fun saveState(outState: Bundle) {
        outState.putParcelable(KEY_LOAD_REQUEST, volumeRequest)
    }

    /**
     * A missing bundle or a missing stored request leaves the state untouched; otherwise the
     * stored request is loaded again.
     */
    fun restoreState(savedState: Bundle?) {
        val request = savedState
            ?.getParcelable<VolumeViewerRequest>(KEY_LOAD_REQUEST)
            ?: return
        setVolumeRequest(request)
    }

    /**
     * Reloads the stored request; does nothing before setVolumeRequest has been called.
     */
    fun loadCurrentVolume() {
        val request = volumeRequest ?: return
        loadVolume(request)
    }

    /**
     * Called with the page the pager settled on. Both indices take the raw page and updatePages
     * republishes them. In the active layout, a page that the data contains emits Reset; otherwise
     * the UI is shown when the item at that position has the layout's page type. With no data or
     * no page list the method returns before any progress is saved.
     */
    fun onPageChanged(page: Int) {
        singlePageIndex = page
        spreadPageIndex = page
        updatePages()
        val data = _viewerData.value?.successValue
        if (_isSpreadMode.value == true) {
            if (data?.containsSpreadPage(page) == true) {
                _events.value = SpecialEvent(ViewerEvent.Reset)
            } else {
                val isUiVisible = data?.spreadPages?.pages?.let { pages ->
                    page <= pages.size && pages.getOrNull(page) is PageItem.SpreadPage
                } ?: return
                if (isUiVisible) {
                    showUi()
                }
            }
        } else {
            if (data?.containsSinglePage(page) == true) {
                _events.value = SpecialEvent(ViewerEvent.Reset)
            } else {
                val isUiVisible = data?.singlePages?.pages?.let { pages ->
                    page <= pages.size && pages.getOrNull(page) is PageItem.SinglePage
                } ?: return
                if (isUiVisible) {
                    showUi()
                }
            }
        }
        // Progress is stored as a single-page index. In single mode with 10 pages, page 5 saves 5,
        // while page 0 or an out-of-range page yields 0 and clears the saved page.
        val lastReadPageNumber = resumePageIndex()
        if (lastReadPageNumber == 0) {
            clearLastReadPage()
        } else {
            saveLastReadPage(lastReadPageNumber)
        }
    }

    /**
     * Scrolls without animation and leaves the indices alone; they change when onPageChanged
     * reports the new page.
     */
    fun scrollToPage(page: Int) {
        scrollTo(page, false)
    }

    fun onScrollOffset(x: Float, y: Float) {
        _events.value = SpecialEvent(ViewerEvent.Scroll(x, y))
    }

    /**
     * Moves forward only while index + 1 is below the layout's page count. With 10 pages, index 9
     * gives 10, which is not below 10, so nothing happens; with no data the count is 0 and nothing
     * ever moves.
     */
    fun onNextPage() {
        if (_isSpreadMode.value == true) {
            if (spreadPageIndex + 1 < spreadPageCount()) {
                spreadPageIndex += 1
                scrollTo(spreadPageIndex, true)
            }
        } else {
            if (singlePageIndex + 1 < singlePageCount()) {
                singlePageIndex += 1
                scrollTo(singlePageIndex, true)
            }
        }
    }

    /**
     * Stops at index 0; the animated scroll is requested only when the index actually changes.
     */
    fun onPreviousPage() {
        if (_isSpreadMode.value == true) {
            if (spreadPageIndex > 0) {
                spreadPageIndex -= 1
                scrollTo(spreadPageIndex, true)
            }
        } else {
            if (singlePageIndex > 0) {
                singlePageIndex -= 1
                scrollTo(singlePageIndex, true)
            }
        }
    }

    fun onUiToggle() {
        if (isUiVisible) {
            hideUi()
        } else {
            showUi()
        }
    }

    /**
     * A null mode value leaves the layout unchanged.
     */
    fun onSpreadToggle() {
        when (_isSpreadMode.value) {
            true -> disableSpreadMode()
            false -> enableSpreadMode()
            null -> Unit
        }
    }

    /**
     * Needs both the current and the previous volume. For the listed purchase types it closes the
     * viewer and then opens the previous volume; any other type does nothing.
     */
    fun onPurchaseClicked() {
        val currentVolume = _viewerData.value?.successValue?.currentVolume ?: return
        val prevVolume = _viewerData.value?.successValue?.prevVolume ?: return
        when (currentVolume.purchaseType) {
            PurchaseType.PURCHASED,
            PurchaseType.FREE_READ_AND_TIME_SALE,
            PurchaseType.FREE_READ,
            PurchaseType.TIME_SALE_AND_TRIAL_READ,
            PurchaseType.TIME_SALE -> closeAndOpenVolume(prevVolume)
            else -> Unit
        }
    }

    /**
     * A purchased volume is reloaded as purchased with the trial flag set. Otherwise a purchase
     * prompt is shown with the loaded data's billing item, which may be null.
     */
    fun onVolumeTapped(volume: Volume) {
        if (volume.isPurchased) {
            reloadVolume(volume.id, isPurchased = true, isTrial = true)
        } else {
            val billingItem = _viewerData.value?.successValue?.billingItem
            emitPurchase(volume, billingItem)
        }
    }

    /**
     * These three emit Reload with fixed flag pairs and, unlike closeAndOpenVolume, do not close
     * the viewer first.
     */
    fun openVolumeFree(volumeId: Int) {
        reloadVolume(volumeId, isPurchased = false, isTrial = true)
    }

    fun openVolumeRental(volumeId: Int) {
        reloadVolume(volumeId, isPurchased = false, isTrial = false)
    }

    fun openVolumePurchased(volumeId: Int) {
        reloadVolume(volumeId, isPurchased = true, isTrial = false)
    }

    /**
     * Behaves the same as onVolumeTapped.
     */
    fun onVolumeClicked(volume: Volume) {
        if (volume.isPurchased) {
            reloadVolume(volume.id, isPurchased = true, isTrial = true)
        } else {
            val billingItem = _viewerData.value?.successValue?.billingItem
            emitPurchase(volume, billingItem)
        }
    }

    /**
     * The event reaches the screen only after the viewer has been closed successfully.
     */
    fun onEvent(data: Event) {
        closeAndDispatch(data)
    }

    /**
     * Wraps the genre and the current page in a title-category Event, then closes the viewer and
     * dispatches it.
     */
    fun onGenreClicked(page: Int, genre: TitleGenre) {
        closeAndDispatch(Event.forGenre(EventCategory.TITLE, genre, page))
    }

    fun onCloseVolume() {
        closeVolume()
    }

    /**
     * Runs one queued close callback through invokeCloseCallback instead of starting a new close
     * request.
     */
    fun onBackPressed() {
        invokeCloseCallback()
    }

    fun onPreviousVolumeClicked() {
        val prevVolume = _viewerData.value?.successValue?.prevVolume ?: return
        closeAndOpenVolume(prevVolume)
    }

    fun onNextVolumeClicked() {
        val nextVolume = _viewerData.value?.successValue?.nextVolume ?: return
        closeAndOpenVolume(nextVolume)
    }

    /**
     * Jump and Seek only forward the page to the screen; the indices change later through
     * onPageChanged.
     */
    fun jumpTo(page: Int) {
        _events.value = SpecialEvent(ViewerEvent.Jump(page))
    }

    fun seekTo(page: Int) {
        _events.value = SpecialEvent(ViewerEvent.Seek(page))
    }

    /**
     * Records a viewing day each time the observed lifecycle is created.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        saveViewerViewingDays.save()
    }

    /**
     * Tracks a page view on every resume; before data is loaded, trackPageView finds no title or
     * volume and sends nothing.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        trackPageView()
    }

    /**
     * Returns 0 until a successful load provides single pages.
     */
    fun singlePageCount(): Int {
        return _viewerData.value?.successValue?.singlePages?.pages?.size ?: 0
    }

    private fun spreadPageCount(): Int {
        return _viewerData.value?.successValue?.spreadPages?.pages?.size ?: 0
    }

    /**
     * Returns the single-page index to save. In spread mode the spread index is mapped to a
     * single-page index; any index at or past the layout's count yields 0.
     */
    private fun resumePageIndex(): Int {
        val data = _viewerData.value?.successValue ?: return 0
        return if (_isSpreadMode.value == true) {
            if (spreadPageIndex < data.spreadCount) {
                data.spreadPages.singlePageIndex(spreadPageIndex)
            } else {
                0
            }
        } else {
            if (singlePageIndex < data.singleCount) {
                singlePageIndex
            } else {
                0
            }
        }
    }

    /**
     * Does nothing while the mode is null. In spread mode, singlePage receives the mapped index
     * and the count comes from SpreadPageCount. In single mode, both LiveData receive
     * singlePageIndex. ShowPage is emitted before spreadPage is updated.
     */
    private fun updatePages() {
        val isSpreadMode = _isSpreadMode.value ?: return
        if (isSpreadMode) {
            val data = _viewerData.value?.successValue
            val spreadPages = data?.spreadPages
            _singlePage.value = if (data != null && spreadPages != null) {
                spreadPages.singlePageIndex(spreadPageIndex)
            } else {
                0
            }
            val pageCount = _viewerData.value?.successValue?.spreadPages?.let {
                SpreadPageCount.count(it)
            } ?: 0
            _events.value = SpecialEvent(ViewerEvent.ShowPage(pageCount))
            _spreadPage.value = spreadPageIndex
        } else {
            _singlePage.value = singlePageIndex
            val pageCount = _viewerData.value?.successValue?.singlePages?.let {
                SinglePageCount.count(it)
            } ?: 0
            _events.value = SpecialEvent(ViewerEvent.ShowPage(pageCount))
            _spreadPage.value = singlePageIndex
        }
    }

    /**
     * The volume is converted with toInfo before it goes into the purchase event.
     */
    private fun emitPurchase(volume: Volume, billingItem: BillingItem?) {
        _events.value = SpecialEvent(
            ViewerEvent.ShowPurchase(
                volume = volume.toInfo(),
                item = billingItem
            )
        )
    }

    private fun scrollTo(page: Int, animated: Boolean) {
        _events.value = SpecialEvent(ViewerEvent.ScrollTo(page, animated))
    }

    /**
     * The mode is set first so that updatePages takes the spread branch. The spread index is
     * derived from the current single index, or 0 without spread data. UpdateSpread is sent only
     * when data exists.
     */
    private fun enableSpreadMode() {
        _isSpreadMode.value = true
        val data = _viewerData.value?.successValue
        spreadPageIndex = if (data?.spreadPages != null) {
            data.spreadPages.spreadPageIndex(singlePageIndex)
        } else {
            0
        }
        data?.let { viewerData ->
            _events.value = SpecialEvent(ViewerEvent.UpdateSpread(
                viewerData,
                spreadPageIndex
            ))
        }
        updatePages()
    }

    /**
     * The reverse of enableSpreadMode: the single index is mapped back from the spread index, or
     * reset to 0 without spread data, before UpdateSingle and updatePages.
     */
    private fun disableSpreadMode() {
        _isSpreadMode.value = false
        val data = _viewerData.value?.successValue
        singlePageIndex = if (data?.spreadPages != null) {
            data.spreadPages.singlePageIndex(spreadPageIndex)
        } else {
            0
        }
        data?.let { viewerData ->
            _events.value = SpecialEvent(ViewerEvent.UpdateSingle(
                viewerData,
                singlePageIndex
            ))
        }
        updatePages()
    }

    /**
     * viewModelScope runs the coroutine until its first suspension, so showUi usually fires before
     * the result arrives. A page view is tracked only when the load succeeds, and loadStatus
     * becomes Loaded whatever the result.
     */
    private fun loadVolume(volumeRequest: VolumeViewerRequest) {
        _loadStatus.value = LoadStatus.Idle
        viewModelScope.launch {
            _viewerData.value = getVolumeViewerViewData(volumeRequest)
            if (_viewerData.value is ApiResult.ApiResultSuccess) {
                trackPageView()
            }
            _loadStatus.value = LoadStatus.Loaded
        }
        showUi()
    }

    /**
     * The request, the title index and the current volume are passed to safeLet, whose block
     * builds the PageView from the request's ids and origin, the series id and the volume number.
     */
    private fun trackPageView() {
        val request = volumeRequest
        val titleIndex = _viewerData.value?.successValue?.titleIndex
        val currentVolume = _viewerData.value?.successValue?.currentVolume
        safeLet(request, titleIndex, currentVolume) { viewerRequest, comics, thisVolume ->
            tracker.track(
                AnalyticsEvent.PageView(
                    volumeId = viewerRequest.volumeId,
                    seriesId = comics.id,
                    volumeNumber = thisVolume.volumeNumber,
                    origin = viewerRequest.origin
                )
            )
        }
    }

    /**
     * Falls back to volume id 0 when no request has been set.
     */
    private fun saveLastReadPage(page: Int) {
        _loadStatus.value = LoadStatus.Idle
        viewModelScope.launch {
            saveLastReadPageNumber(
                LastReadPage(
                    volumeId = volumeRequest?.volumeId ?: 0,
                    page = page
                )
            )
            _loadStatus.value = LoadStatus.Loaded
        }
    }

    private fun clearLastReadPage() {
        _loadStatus.value = LoadStatus.Idle
        viewModelScope.launch {
            clearLastReadPageNumber(volumeRequest?.volumeId ?: 0)
            _loadStatus.value = LoadStatus.Loaded
        }
    }

    private fun dispatchEvent(data: Event) {
        _events.value = SpecialEvent(ViewerEvent.Dispatch(data))
    }

    private fun showUi() {
        isUiVisible = true
        _events.value = SpecialEvent(ViewerEvent.ShowUi)
    }

    private fun hideUi() {
        isUiVisible = false
        _events.value = SpecialEvent(ViewerEvent.HideUi)
    }

    /**
     * The Close event is sent only from the success callback of closeViewerWith.
     */
    private fun closeVolume() {
        val volumeId = volumeRequest?.volumeId ?: return
        val request = ParkRequest.ViewerCloseRequest(volumeId, false)
        closeViewerWith(request) {
            _events.value = SpecialEvent(ViewerEvent.Close)
        }
    }

    /**
     * Only asks the screen to reload. volumeRequest stays unchanged until setVolumeRequest is
     * called with the new request.
     */
    private fun reloadVolume(volumeId: Int, isPurchased: Boolean, isTrial: Boolean) {
        _events.value = SpecialEvent(ViewerEvent.Reload(
            VolumeViewerRequest(
                volumeId = volumeId,
                isPurchased = isPurchased,
                isTrial = isTrial
            )
        ))
    }

    /**
     * After a successful close, PURCHASED reopens with purchased and trial both true, the
     * free-read types reopen with purchased true and trial false, and any other type shows a
     * purchase prompt with the billing item read at callback time.
     */
    private fun closeAndOpenVolume(openVolume: Volume) {
        val volumeId = volumeRequest?.volumeId ?: return
        val request = ParkRequest.ViewerCloseRequest(volumeId, false)
        closeViewerWith(request) {
            when (openVolume.purchaseType) {
                PurchaseType.PURCHASED -> {
                    reloadVolume(openVolume.id, isPurchased = true, isTrial = true)
                }
                PurchaseType.FREE_READ,
                PurchaseType.FREE_READ_AND_TIME_SALE -> {
                    reloadVolume(openVolume.id, isPurchased = true, isTrial = false)
                }
                else -> {
                    val billingItem = _viewerData.value?.successValue?.billingItem
                    emitPurchase(openVolume, billingItem)
                }
            }
        }
    }

    private fun closeAndDispatch(data: Event) {
        val volumeId = volumeRequest?.volumeId ?: return
        val request = ParkRequest.ViewerCloseRequest(volumeId, false)
        closeViewerWith(request) {
            dispatchEvent(data)
        }
    }

    /**
     * The request's volume id is sent with a true flag. On success the callback is queued, a
     * Dismiss callback is queued too when the use case allows a review and the request asks for
     * one, and then one queued callback is run. On error a retry repeats this call with the same
     * request and callback, and ShowError is posted.
     */
    private fun closeViewerWith(request: ParkRequest.ViewerCloseRequest, callback: () -> Unit) {
        viewModelScope.launch {
            val result = closeViewer(request.volumeId, true)
            if (result is ApiResult.ApiResultSuccess) {
                closeCallbacks.add(callback)
                if (shouldInAppReview.execute() && request.shouldRequestReview) {
                    val closeCallback = {
                        _events.value = SpecialEvent(ViewerEvent.Dismiss)
                    }
                    closeCallbacks.add(closeCallback)
                }
                invokeCloseCallback()
            } else if (result is ApiResult.ApiResultError) {
                result.error.run {
                    retry { closeViewerWith(request, callback) }
                    _events.postValue(SpecialEvent(ViewerEvent.ShowError(this)))
                }
            }
        }
    }

    /**
     * Runs the callback returned by closeCallbacks.u(), or nothing when it returns null.
     */
    private fun invokeCloseCallback() {
        closeCallbacks.u()?.invoke()
    }

    /**
     * Bundle key under which saveState stores the request and restoreState reads it back.
     */
    companion object {
        private const val KEY_LOAD_REQUEST = "volume_viewer_request"
    }
}
