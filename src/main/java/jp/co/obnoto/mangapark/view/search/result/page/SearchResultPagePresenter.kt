/*
 * Loads the title index behind one search-result page and pushes it to SearchResultPageView. load
 * maps a SearchResultRequest and sort type to a ParkRequest, and loadRequest dispatches an
 * existing ParkRequest. Both end in one of four fetch methods. Each fetch reads on the io
 * scheduler, delivers on the main thread and wraps the result in SearchResultTabs for showTabs. On
 * failure it passes the ParkRequest to showError, the same type loadRequest accepts. All
 * subscriptions share one CompositeDisposable, which onStop clears when the observed lifecycle
 * stops.
 */
package jp.co.obnoto.mangapark.view.search.result.page

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.ParkRequest.GetIndexByTagRequest
import jp.co.obnoto.mangapark.data.model.ParkRequest.GetIndexByTargetRequest
import jp.co.obnoto.mangapark.data.model.ParkRequest.GetMangaIndexByPublished
import jp.co.obnoto.mangapark.data.model.ParkRequest.GetZenkanAndEndIndexRequest
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.data.model.SortType
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.domain.repository.TitleRepository
import timber.log.Timber

class SearchResultPagePresenter(
    private val view: SearchResultPageView,
    private val titleRepository: TitleRepository,
    private val legacyMangaRepository: LegacyMangaRepository
) : SearchResultPageContract, LifecycleObserver {

    /**
     * Holds every fetch subscription still running. onStop clears it, which cancels pending
     * fetches before they can call the view.
     */
    private val disposables = CompositeDisposable()

    override fun load(request: SearchResultRequest, sortType: SortType) =
        requestIndex(request, sortType)

    override fun loadRequest(request: ParkRequest) {
        // Any other ParkRequest subtype falls to else and starts no fetch.
        when (request) {
            is GetIndexByTargetRequest ->
                fetchByTarget(request)
            is GetIndexByTagRequest ->
                fetchByTag(request)
            is GetZenkanAndEndIndexRequest ->
                fetchZenkanAndEnd(request)
            is ParkRequest.GetMangaIndexByPublished ->
                fetchPublished(request)
            else -> Unit
        }
    }

    override fun onTitleClick(titleId: Int) =
        view.showTitle(titleId)

    /**
     * Runs on the ON_STOP event of whatever lifecycle this observer is added to.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("onStop")
        // Hides the spinner even when no fetch is running, so none is left visible after stopping.
        view.showProgress(false)
        // Clearing keeps the CompositeDisposable usable, so requests started after this stop
        // still run.
        if (!disposables.isDisposed) {
            disposables.clear()
        }
    }

    private fun requestIndex(request: SearchResultRequest, sortType: SortType) {
        // Only Category and Genre carry a key from the request. NewSeries ignores sortType
        // entirely, so asking for a different sort there issues the same request.
        when (request) {
            is SearchResultRequest.Category ->
                fetchByTarget(GetIndexByTargetRequest(request.target, sortType))
            is SearchResultRequest.Genre ->
                fetchByTag(GetIndexByTagRequest(request.tag, sortType))
            is SearchResultRequest.Zenwa ->
                fetchZenkanAndEnd(GetZenkanAndEndIndexRequest(sortType))
            is SearchResultRequest.NewSeries ->
                fetchPublished(GetMangaIndexByPublished())
        }
    }

    /**
     * subscribeOn moves the repository call off the main thread, and observeOn brings results back
     * so view calls run on the UI thread. doOnSubscribe shows progress. doFinally hides it after
     * completion, error or disposal by onStop. Each onNext emission calls showTabs again,
     * replacing what was shown.
     */
    private fun fetchByTag(request: GetIndexByTagRequest) {
        legacyMangaRepository.get(request.tag, request.sortType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showProgress(true) }
            .doFinally { view.showProgress(false) }
            .subscribeBy(
                onNext = {
                    Timber.d("getIndexByTag onNext")
                    view.showTabs(SearchResultTabs.getSearchResultTabs(it))
                },
                onError = {
                    Timber.d("getIndexByTag onError: %s", it.message)
                    view.showError(ApiError.toApiError(it as StatusRuntimeException), request)
                }
            )
            .addTo(disposables)
    }

    /**
     * The same pipeline as fetchByTag, but the legacy repository is queried by the request's
     * target instead of a tag.
     */
    private fun fetchByTarget(request: GetIndexByTargetRequest) {
        legacyMangaRepository.get(request.target, request.sortType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showProgress(true) }
            .doFinally { view.showProgress(false) }
            .subscribeBy(
                onNext = {
                    Timber.d("getIndexByTarget onNext")
                    view.showTabs(SearchResultTabs.getSearchResultTabs(it))
                },
                onError = {
                    Timber.d("getIndexByTarget onError: %s", it.message)
                    view.showError(ApiError.toApiError(it as StatusRuntimeException), request)
                }
            )
            .addTo(disposables)
    }

    /**
     * Uses titleRepository rather than the legacy one, and the only input is the sort type.
     */
    private fun fetchZenkanAndEnd(request: GetZenkanAndEndIndexRequest) {
        titleRepository.getZenkanAndEndIndex(request.sortType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showProgress(true) }
            .doFinally { view.showProgress(false) }
            .subscribeBy(
                onNext = {
                    Timber.d("getZenkanAndEndIndex onNext")
                    view.showTabs(SearchResultTabs.getSearchResultTabs(it))
                },
                onError = {
                    Timber.d("getZenkanAndEndIndex onError: %s", it.message)
                    view.showError(ApiError.toApiError(it as StatusRuntimeException), request)
                }
            )
            .addTo(disposables)
    }

    /**
     * The request carries no parameters used by the query. It is kept only so showError can hand
     * it back. Unlike the other fetches, this one logs nothing.
     */
    private fun fetchPublished(request: ParkRequest.GetMangaIndexByPublished) {
        legacyMangaRepository.getNewTitleList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showProgress(true) }
            .doFinally { view.showProgress(false) }
            .subscribeBy(
                onNext = { view.showTabs(SearchResultTabs.getSearchResultTabs(it)) },
                onError = { view.showError(ApiError.toApiError(it as StatusRuntimeException), request) }
            )
            .addTo(disposables)
    }
}
