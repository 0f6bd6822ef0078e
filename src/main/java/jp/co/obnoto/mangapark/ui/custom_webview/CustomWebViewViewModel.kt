/*
 * Backs a web view screen: the view feeds it loading changes, the current URL and alert requests,
 * and it answers with one-shot commands (progress, reload, open URL) on command and with results
 * on alert. showAlert and onDismissAlert share a flag, so a success result is published only to
 * close an alert that was raised. On each resume, a page view is tracked if the stored URL is the
 * FAQ page or an information detail page.
 */
package jp.co.obnoto.mangapark.ui.custom_webview

import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.core.common.ApiResult

class CustomWebViewViewModel(
    private val tracker: Tracker,
) : ViewModel(), DefaultLifecycleObserver {

    private val _state = MutableLiveData<LoadStatus>()
    val state: LiveData<LoadStatus> = _state

    val alert = MutableLiveData<ApiResult<Unit>>()

    private val _command = MutableLiveData<SpecialEvent<WebViewCommand>>()
    val command: LiveData<SpecialEvent<WebViewCommand>> = _command

    /**
     * Set by showAlert, then read and cleared by onDismissAlert.
     */
    private var alertShowing: Boolean = false

    private var currentUrl: String? = null

    /**
     * Returns quietly when no URL has been set or the URL matches neither known page, so nothing
     * is tracked then.
     */
    private fun trackCurrentPage() {
        val url = currentUrl ?: return
        val page = when {
            url == "https://comic-reader.example/uploaded/faq/" -> Tracker.Page.FAQ
            isInformationDetailUrl(url) -> Tracker.Page.INFORMATION_DETAIL
            else -> null
        } ?: return
        tracker.trackPage(page)
    }

    // Detail pages have exactly three path segments.
    private fun isInformationDetailUrl(url: String): Boolean {
        if (!url.contains("https://comic-reader.example/webview/information")) return false
        return Uri.parse(url).pathSegments.size == 3
    }

    /**
     * postValue can be called from any thread; the command reaches observers later, on the main
     * thread.
     */
    fun postLoading(loading: Boolean) {
        if (loading) {
            _command.postValue(
                SpecialEvent(
                    WebViewCommand.ShowProgress,
                ),
            )
        } else {
            _command.postValue(
                SpecialEvent(
                    WebViewCommand.HideProgress,
                ),
            )
        }
    }

    fun onDismissAlert() {
        _state.postValue(LoadStatus.Loaded)
        // A success result is published only when showAlert has raised an alert. The flag is
        // cleared either way, and a reload is always requested.
        if (alertShowing) {
            alert.value = ApiResult.ApiResultSuccess(Unit)
        }
        alertShowing = false
        _command.postValue(
            SpecialEvent(
                WebViewCommand.Reload,
            ),
        )
    }

    fun onRetry() {
        _state.postValue(LoadStatus.Idle)
    }

    /**
     * Sets alert synchronously, so it must run on the main thread, unlike the posted commands.
     */
    fun showAlert(alertMessage: String) {
        alertShowing = true
        alert.value = ApiResult.ApiResultFailure(
            ApiError.Message(alertMessage),
        )
    }

    fun openUrl(url: String?) {
        _command.postValue(
            SpecialEvent(
                WebViewCommand.OpenUrl(url),
            ),
        )
    }

    fun setCurrentUrl(url: String?) {
        currentUrl = url
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        trackCurrentPage()
    }
}
