/*
 * Loads a magazine issue list one page at a time and turns user actions into navigation events for
 * the screen. Setting the page drives loading: the page value is a source of the response
 * mediator, which calls the use case in a coroutine and publishes the response, the error and the
 * loading state. Every navigation request, including purchases and viewer openings, is posted as
 * an Event on the single navigationEvents stream.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.list

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import tracking.Tracker as AnalyticsTracker
import tracking.track
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.response.issue.IssueListResponse
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.domain.usecase.magazine.GetMagazineIndexUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class IssueListViewModel(
    private val getMagazineIndexUseCase: GetMagazineIndexUseCase,
    private val tracker: AnalyticsTracker
) : ViewModel(), LifecycleObserver {
    /**
     * A mediator, so that it can watch page and start a load whenever the page changes.
     */
    private val _response = MediatorLiveData<IssueListResponse>()
    val responseLiveData: LiveData<IssueListResponse> = _response
    private val loadingState = MutableLiveData<LoadingState>()
    val loadingStateLiveData: LiveData<LoadingState> = loadingState
    private val navigationEvents = MutableLiveData<Event<NavigationEvent>>()
    val navigationEventsLiveData: LiveData<Event<NavigationEvent>> = navigationEvents
    private val error = MutableLiveData<ApiError>()
    val errorLiveData: LiveData<ApiError> = error
    /**
     * Holds the last requested page, so that reloadPage can repeat it.
     */
    private val page = MutableLiveData<Int>()
    private val pageLiveData: LiveData<Int> = page

    init {
        // Mediator sources are only observed while the mediator itself has an active observer, so
        // setPage starts a load only once responseLiveData is being observed. Setting the same
        // page number again still fires, because LiveData dispatches every setValue.
        _response.addSource(pageLiveData) {
            loadIssueList(it, false)
        }
    }

    fun refresh() {
        navigationEvents.postValue(Event(NavigationEvent.Refresh))
    }

    /**
     * Differs from openChapterPreview only in the third flag passed to MangaViewerRequest.create.
     */
    fun openChapter(issue: Chapter) {
        val request = MangaViewerRequest.create(
            issue.id,
            true,
            true,
            false,
            TitleGenre.MAGAZINE
        )
        navigationEvents.postValue(Event(NavigationEvent.OpenViewer(request)))
    }

    fun openChapterPreview(issue: Chapter) {
        val request = MangaViewerRequest.create(
            issue.id,
            true,
            false,
            false,
            TitleGenre.MAGAZINE
        )
        navigationEvents.postValue(Event(NavigationEvent.OpenViewer(request)))
    }

    fun openIssueDetail(issueId: Int) {
        navigationEvents.postValue(Event(NavigationEvent.OpenIssueDetail(issueId)))
    }

    fun showErrorMessage(message: Int) {
        navigationEvents.postValue(Event(NavigationEvent.ShowError(message)))
    }

    fun setPage(page: Int) {
        // Uses setValue, so this must run on the main thread, and it triggers loadIssueList
        // through the mediator source.
        this.page.value = page
    }

    fun reloadPage(fromError: Boolean = false) {
        val page = pageLiveData.value
        // Does nothing if no page has been set yet.
        page?.let { loadIssueList(it, fromError) }
    }

    fun openChapterPurchase(issue: Chapter) {
        // The purchase needs the code and point of the loaded response, so the call is silently
        // ignored until a load has succeeded.
        val responseValue = _response.value ?: return
        navigationEvents.postValue(
            Event(
                NavigationEvent.OpenChapterPurchase(
                    code = responseValue.code,
                    issue = issue,
                    point = responseValue.point
                )
            )
        )
    }

    fun openViewer(request: MangaViewerRequest) {
        navigationEvents.postValue(Event(NavigationEvent.OpenViewer(request)))
        // The event is posted first, and then the chapter id is recorded with the tracker.
        tracker.track(request.chapterId)
    }

    private fun loadIssueList(page: Int, disableLoading: Boolean) {
        // A reload with fromError true posts LoadingStarted, while a page change passes false and
        // posts IdleState. Done always follows once the call returns.
        loadingState.postValue(if (disableLoading) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = getMagazineIndexUseCase.execute(page)) {
                is Result.Success -> {
                    // ShowEmpty is posted before the response is published, and the empty response
                    // is still stored.
                    if (result.value.isEmpty) {
                        navigationEvents.postValue(Event(NavigationEvent.ShowEmpty))
                    }
                    // viewModelScope runs on the main dispatcher, so setValue is allowed here. A
                    // failure leaves the previous response in place.
                    _response.value = result.value
                    // Clearing the error tells observers that the last load succeeded.
                    error.value = null
                }
                is Result.Failure -> {
                    error.value = result.error
                }
            }
            loadingState.postValue(LoadingState.Done)
        }
    }

    /**
     * These are the screen actions the view reacts to, and each is wrapped in an Event before it
     * is posted.
     */
    sealed class NavigationEvent {
        object Refresh : NavigationEvent()
        data class OpenViewer(val request: MangaViewerRequest) : NavigationEvent()
        data class OpenChapterPurchase(
            val code: String,
            val issue: Chapter,
            val point: Int
        ) : NavigationEvent()

        object ShowEmpty : NavigationEvent()
        data class ShowError(val message: Int) : NavigationEvent()
        data class OpenIssueDetail(val issueId: Int) : NavigationEvent()
    }
}
