/*
 * Loads the view data for a manga chapter viewer request and tells the screen how to open the
 * viewer. A request comes in through start, or through restoreState when the screen is recreated.
 * It is kept in currentRequest for retry and saveState and is then passed to loadViewerData. Each
 * load publishes Loading, then the ApiResult, then an open event on success, then Loaded, all as
 * LiveData values.
 */
package jp.co.obnoto.mangapark.ui.manga.chapter.viewer

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import common.LoadStatus
import common.SpecialEvent
import jp.co.obnoto.mangapark.model.request.MangaChapterViewerRequest
import kotlinx.coroutines.launch
import usecase.GetMangaChapterViewerViewDataUseCase
import viewdata.MangaChapterViewerViewData

class MangaChapterViewerViewModel(
    private val getMangaChapterViewerViewDataUseCase: GetMangaChapterViewerViewDataUseCase
) : ViewModel(), DefaultLifecycleObserver {
    private val _loadStatus = MutableLiveData<LoadStatus>()
    val loadStatus: LiveData<LoadStatus> = _loadStatus

    private val _result = MutableLiveData<ApiResult<MangaChapterViewerViewData>>()
    val result: LiveData<ApiResult<MangaChapterViewerViewData>> = _result

    private val _event = MutableLiveData<SpecialEvent>()
    val event: LiveData<SpecialEvent> = _event

    /**
     * This stays null until start or restoreState sets it, and while it is null retry does
     * nothing.
     */
    private var currentRequest: MangaChapterViewerRequest? = null

    fun start(request: MangaChapterViewerRequest) {
        currentRequest = request
        loadViewerData(request)
    }

    fun retry() {
        val request = currentRequest ?: return
        loadViewerData(request)
    }

    fun restoreState(savedInstanceState: Bundle) {
        // If the key is missing or holds another type, as? gives null, which clears currentRequest
        // and skips loading.
        val request = savedInstanceState.getParcelable<Parcelable>(KEY_REQUEST) as? MangaChapterViewerRequest
        currentRequest = request
        if (request != null) loadViewerData(request)
    }

    fun saveState(outState: Bundle) {
        // If nothing has started, this stores null, and restoreState later reads it back as no
        // request.
        outState.putParcelable(KEY_REQUEST, currentRequest)
    }

    private fun loadViewerData(request: MangaChapterViewerRequest) {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so setting value directly is allowed.
            _loadStatus.value = LoadStatus.Loading
            val result = getMangaChapterViewerViewDataUseCase.execute(request)
            // This must come before openViewer, which reads the result back from _result.value.
            _result.value = result
            openViewer(request)
            _loadStatus.value = LoadStatus.Loaded
        }
    }

    private fun openViewer(request: MangaChapterViewerRequest) {
        when (val result = _result.value) {
            is ApiResult.Success -> {
                // Free-to-read chapters open with an ad, and all others open without one.
                val event = if (result.data.isFreeToRead) {
                    MangaChapterViewerEvent.OpenWithAd(request)
                } else {
                    MangaChapterViewerEvent.OpenWithoutAd(request)
                }
                _event.value = SpecialEvent(event)
            }
            is ApiResult.Failure -> {
            }
        }
    }

    companion object {
        private const val KEY_REQUEST = "request"
    }
}
