/*
 * Presenter that loads a title's purchased chapters from LegacyHistoryRepository off the main
 * thread and delivers view data, progress and errors to the view on the main thread. loadChapters
 * records the id it was given so retry can reuse it. openViewer routes a chapter to the comic or
 * magazine viewer by genre. Subscriptions are held in one CompositeDisposable that an ON_STOP
 * lifecycle event clears.
 */
package jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.ParkRequest.GetPurchasedChapterByTitleRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.PurchasedVolumeIssueViewData
import jp.co.obnoto.mangapark.domain.repository.LegacyHistoryRepository
import timber.log.Timber

class PurchasedVolumeIssueListPresenter(
        private val view: VolumeIssueListView,
        private val legacyHistoryRepository: LegacyHistoryRepository): VolumeIssueListPresenter, LifecycleObserver {

    private val disposables = CompositeDisposable()
    private var currentIssueId: Int = 0

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        view.showProgress(false)
        // clear() cancels the pending load but, unlike dispose(), leaves the container usable for
        // later loads.
        disposables.clear()
    }

    override fun loadChapters(titleId: Int, issueId: Int) {
        currentIssueId = issueId
        fetchPurchasedChapters(GetPurchasedChapterByTitleRequest(titleId), issueId)
    }

    /**
     * Genres other than COMIC and MAGAZINE are ignored.
     */
    override fun openViewer(titleGenre: TitleGenre, id: Int) {
        when (titleGenre) {
            TitleGenre.COMIC -> view.openComicViewer(id)
            TitleGenre.MAGAZINE -> view.openMagazineViewer(id)
            else -> {}// 何もしない
        }
    }

    override fun retry(request: ParkRequest) {
        // Requests of any other type are ignored.
        if (request is GetPurchasedChapterByTitleRequest) {
            fetchPurchasedChapters(request, currentIssueId)
        }
    }

    private fun fetchPurchasedChapters(request: GetPurchasedChapterByTitleRequest, targetId: Int) {
        val fetchPurchasedVolumeIssueViewData = legacyHistoryRepository.getPurchasedChapterByTitle(request.titleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showProgress(true) }
                .doFinally(Action { view.showProgress(false) })

        fetchPurchasedVolumeIssueViewData.subscribeBy(
                onSuccess = { res -> view.showViewData(PurchasedVolumeIssueViewData.create(res, targetId)) },
                onError = { e ->
                    Timber.e(e)
                    view.showError(ApiError.from(e as StatusRuntimeException), request)
                })
                .addTo(disposables)
    }
}
