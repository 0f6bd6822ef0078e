/*
 * Loads the Zenwa index as soon as the view model is created and exposes it, along with a load
 * status, as LiveData. It also turns taps into page-state events and tracking calls. The
 * controller passes selectIndex and openTitle zero-based positions, and each method sends two
 * tracked events with the position shifted to start at one. onResume sends a screen-view event, so
 * it runs only after this instance is added as a lifecycle observer.
 */
package jp.co.obnoto.mangapark.ui.zenwa

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import tracking.AnalyticsEvent
import tracking.Tracker
import tracking.TrackingEvent
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import storeusecase.GetZenkanIndexUseCase

class ZenwaViewModel(
    private val getZenkanIndexUseCase: GetZenkanIndexUseCase,
    private val tracker2: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    private val _loadState: MutableLiveData<LoadStatus> = MutableLiveData()
    val loadState: LiveData<LoadStatus>
        get() = _loadState

    private val _zenkanIndex: MutableLiveData<List<ZenwaItem>> = MutableLiveData()
    val zenkanIndex: LiveData<List<ZenwaItem>>
        get() = _zenkanIndex

    private val _indexState: MutableLiveData<SpecialEvent<PageState>> = MutableLiveData()
    val pageState: LiveData<SpecialEvent<PageState>>
        get() = _indexState

    init {
        loadZenkanIndex()
    }

    /**
     * A forced reload shows Loading, while the first load and plain reloads report Idle. Both end
     * in Loaded only after the use case returns.
     */
    private fun loadZenkanIndex(force: Boolean = false) {
        if (force) {
            _loadState.postValue(LoadStatus.Loading)
        } else {
            _loadState.postValue(LoadStatus.Idle)
        }
        viewModelScope.launch {
            // viewModelScope runs on the main thread, so the value can be set directly here rather
            // than posted.
            _zenkanIndex.value = getZenkanIndexUseCase()
            _loadState.postValue(LoadStatus.Loaded)
        }
    }

    fun openTitle(titleId: Int, number: Int, titleName: String, index: Int) {
        _indexState.value = SpecialEvent(PageState.Title(titleId, number))
        // Positions are one-based in tracking, so the first row, index 0, is sent as 1.
        tracker2.track(TrackingEvent.ZenwaTitleViewed(titleId, titleName, index + 1))
        tracker2.track(TrackingEvent.ZenwaTitleTapped(titleId, titleName, index + 1))
    }

    fun showEmptyPage() {
        _indexState.value = SpecialEvent(PageState.Empty)
    }

    fun reload(force: Boolean = false) {
        loadZenkanIndex(force)
    }

    fun selectIndex(zenwaIndex: ZenwaItem, index: Int) {
        _indexState.value = SpecialEvent(PageState.Selected(zenwaIndex.id))
        tracker2.track(TrackingEvent.ZenwaIndexTapped(zenwaIndex.id, zenwaIndex.title, index + 1))
        tracker2.track(TrackingEvent.ZenwaTitleTapped(zenwaIndex.id, zenwaIndex.title, index + 1))
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        tracker2.send(AnalyticsEvent.ZenwaScreenViewed)
    }
}
