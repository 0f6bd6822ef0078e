/*
 * Builds a web page URL from a user code and the advertising ID, then sends it to the screen as a
 * one-shot event. Loading status and events are exposed as LiveData. The page load runs once in
 * init, and it runs again only through the retry set on a failed top request. handleUrl lets the
 * WebView client catch two app-scheme links and turn them into browser or close events. The view
 * model also observes a lifecycle to track an analytics event on each resume.
 */
package jp.co.obnoto.mangapark.ui.skyflag

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.R
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.core.common.ApiResult
import tracking.AnalyticsEvent
import tracking.Tracker
import tracking.track
import usecase.GetAdvertisingIdUseCase
import usecase.GetTopUseCase
import usecase.GetUserCodeUseCase

class SkyflagViewModel(
    private val advertisingIdUseCase: GetAdvertisingIdUseCase,
    private val tracker2: Tracker,
    private val getUserCodeUseCase: GetUserCodeUseCase,
    private val getTopUseCase: GetTopUseCase
) : DefaultLifecycleObserver, ViewModel() {

    /**
     * Idle means the page is loading and Loaded means it is ready. Writes use postValue, so they
     * are safe from any thread.
     */
    private val loadingStateData = MutableLiveData<LoadStatus>()
    val loadingState: LiveData<LoadStatus> = loadingStateData

    /**
     * Each event is wrapped in SpecialEvent so the screen can act on it once.
     */
    private val eventData = MutableLiveData<SpecialEvent<SpecialEventContent>>()
    val events: LiveData<SpecialEvent<SpecialEventContent>> = eventData

    init {
        loadPage()
    }

    private fun loadPage() {
        loadingStateData.postValue(LoadStatus.Idle)

        viewModelScope.launch {
            // A failed advertising ID lookup becomes an empty string, and buildUrl then leaves the
            // sad parameter out.
            val advertisingId = when (val result = advertisingIdUseCase()) {
                is ApiResult.Success -> result.data
                is ApiResult.Failure -> ""
            }

            buildUrl(advertisingId)

            // This is posted even when buildUrl returned early after a failure, so the loading
            // indicator is cleared in both cases.
            loadingStateData.postValue(LoadStatus.Loaded)
        }
    }

    private suspend fun fetchSuid(): String? {
        val savedSuid = when (val result = getUserCodeUseCase()) {
            is ApiResult.Success -> result.data
            is ApiResult.Failure -> ""
        }
        // A stored code that is not blank wins, and the top request runs only when the stored code
        // is blank or could not be read.
        if (savedSuid.isNotBlank()) return savedSuid

        return when (val result = getTopUseCase()) {
            is ApiResult.Success -> result.data.suid
            is ApiResult.Failure -> {
                // The retry runs the whole loadPage again, including the advertising ID lookup,
                // not just this fetch.
                result.error.setRetry { loadPage() }
                eventData.value = SpecialEvent(SpecialEventContent.Failure(result.error))
                null
            }
        }
    }

    private suspend fun buildUrl(advertisingId: String) {
        // A null suid means a Failure event was already sent, so no URL is sent.
        val suid = fetchSuid() ?: return

        val url = buildString {
            append("https://ow.skyflag.jp/ad/p/ow/index?_owp=YOUR_OWP_ID")
            append("&suid=$suid")

            if (advertisingId.isNotBlank()) {
                append("&sad=$advertisingId")
            }
        }

        eventData.value = SpecialEvent(SpecialEventContent.OpenUrl(url))
    }

    private fun emitOpenBrowser(url: String) {
        eventData.value = SpecialEvent(SpecialEventContent.OpenBrowser(url))
    }

    /**
     * Handle URL
     *
     * @param view view
     * @param uri uri
     * @return true: consumed false: not consumed
     */
    fun handleUrl(view: WebView?, uri: Uri): Boolean {
        if (view == null) {
            return false
        }

        val url = uri.toString()

        return when {
            url.startsWith("mangapark://browser?url=") -> {
                emitOpenBrowser(uri.getQueryParameter("url").orEmpty())
                true
            }
            // This must match exactly, so a close link with a query string is not consumed here.
            url == "mangapark://close" -> {
                eventData.value = SpecialEvent(SpecialEventContent.Close)
                true
            }
            else -> false
        }
    }

    fun hideLoading() {
        loadingStateData.postValue(LoadStatus.Loaded)
    }

    fun showLoading() {
        loadingStateData.postValue(LoadStatus.Idle)
    }

    fun onMainFrameError(request: WebResourceRequest?) {
        if (request == null) {
            return
        }

        // Only errors on the main frame show the network error, while failed subresources such as
        // images are ignored.
        if (request.isForMainFrame) {
            eventData.value = SpecialEvent(SpecialEventContent.ErrorMessage(R.string.error_network))
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // This only runs if the view model is added as an observer of a lifecycle, and it tracks
        // once on every resume.
        tracker2.track(AnalyticsEvent.Skyflag)
    }
}
