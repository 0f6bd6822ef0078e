/*
 * Drives the chapter list screen for one comic or magazine title. The view reports a title and
 * genre, and the presenter fetches the list on an IO thread, converts it to ComicListResponse and
 * hands it back on the main thread. Chapter taps are routed to the viewer or to a coin purchase.
 * The title id stored by onTitleSelected is reused by reloadTitle, so onTitleSelected must come
 * first. The billing item cached from the latest response feeds the coin confirm dialog, and every
 * subscription goes into disposables, which are cleared on ON_DESTROY.
 */
package jp.co.obnoto.mangapark.view.manga.comic.list

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.manga.comic.ComicListResponse
import jp.co.obnoto.mangapark.domain.result.Result
import jp.co.obnoto.mangapark.domain.usecase.coin.GetCoinUseCase
import jp.co.obnoto.mangapark.domain.util.DeviceUtil
import jp.co.obnoto.mangapark.infra.analytics.AnalyticsTracker
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.util.CoinDialogHelper
import timber.log.Timber

class ComicListPresenter(
    private val view: ComicListView,
    private val tracker: AnalyticsTracker,
    private val repositoryLegacy: LegacyMangaRepository,
    private val getCoinUseCase: GetCoinUseCase
) : LifecycleObserver, ComicListPresenterApi {

    /**
     * Every list subscription is added here. They are cleared when the lifecycle is destroyed.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Runs only when the presenter is registered as a lifecycle observer. clear() disposes pending
     * loads but leaves the composite usable.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        disposables.clear()
    }
    /**
     * Stays 0 until onTitleSelected runs, so a reloadTitle before that would request title 0.
     */
    private var titleId: Int = 0
    /**
     * Replaced by each successful load. It is null until then and is passed on as it is, null
     * included, to the coin confirm dialog.
     */
    private var billingItem: BillingItem? = null

    override fun onChapterRead(chapter: Chapter) {
        // The read path opens the viewer with both the challenge and the purchase-completed flags
        // set to true.
        view.openViewer(chapter.id, true, true)
    }

    override fun onChapterTrial(chapter: Chapter) {
        view.openViewer(chapter.id, isChallengeApplied = true, isPurchaseCompleted = false)
    }

    override fun onChapterPurchase(chapter: Chapter) {
        purchaseWithCoin(chapter)
    }

    /**
     * Opens the chapter as purchased and then records the purchase with the tracker.
     */
    override fun onPurchase(chapterId: Int) {
        view.openViewer(chapterId, isChallengeApplied = false, isPurchaseCompleted = true)
        tracker.trackPurchase(chapterId)
    }

    /**
     * The id is stored for every genre, but only COMIC and MAGAZINE start a load; any other genre
     * does nothing.
     */
    override fun onTitleSelected(titleId: Int, titleGenre: TitleGenre) {
        this.titleId = titleId
        when (titleGenre) {
            TitleGenre.COMIC -> loadComics(titleId, false)
            TitleGenre.MAGAZINE -> loadMagazines(titleId, false)
            else -> Unit
        }
    }

    override fun reloadTitle(titleGenre: TitleGenre) {
        when (titleGenre) {
            TitleGenre.COMIC -> loadComics(titleId, true)
            TitleGenre.MAGAZINE -> loadMagazines(titleId, true)
            else -> Unit
        }
    }

    /**
     * isReload false takes the first-display path through onTitleInfoLoaded; true only refreshes
     * the existing list through updateList.
     */
    private fun loadComics(titleId: Int, isReload: Boolean) {
        val disposable = repositoryLegacy.getComicList(titleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Runs when the subscription is made, before the request starts.
                    view.showLoading(true)
                }
                .doFinally {
                    // doFinally runs after success, after error and on disposal, so the spinner is
                    // hidden in every case.
                    view.showLoading(false)
                }
                .subscribe({
                    Timber.d("onResponse")
                    val result = ComicListResponse.from(it)
                    billingItem = result.billingItem
                    // The coin is handed to CoinDialogHelper on every load, reloads included.
                    showCoinDialog(result.coin)
                    if (isReload) {
                        view.updateList(result)
                    } else {
                        // view must be a LegacyComicListActivity here, or the cast throws. On
                        // phones showPurchaseHelp is forced to true; on tablets the response value
                        // is kept.
                        view.onTitleInfoLoaded(if (DeviceUtil.isTablet(view as LegacyComicListActivity)) {
                            result
                        } else {
                            result.copy(showPurchaseHelp = true)
                        })
                    }
                }, {
                    Timber.d("onError: %s", it.message)
                    // Any other Throwable, such as a network or parse error, is wrapped in a
                    // StatusRuntimeException.
                    view.showError(it as? StatusRuntimeException ?: Status.fromThrowable(it).asRuntimeException())
                })
        disposables.add(disposable)
    }

    /**
     * Same flow as loadComics, but reads from getMagazineList.
     */
    private fun loadMagazines(titleId: Int, isReload: Boolean) {
        view.showLoading(true)
        val disposable = repositoryLegacy.getMagazineList(titleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view.showLoading(true)
                }
                .doFinally {
                    view.showLoading(false)
                }
                .subscribe({
                    Timber.d("onResponse")
                    val result = ComicListResponse.from(it)
                    billingItem = result.billingItem
                    showCoinDialog(result.coin)
                    if (isReload) {
                        view.updateList(result)
                    } else {
                        view.onTitleInfoLoaded(if (DeviceUtil.isTablet(view as LegacyComicListActivity)) {
                            result
                        } else {
                            result.copy(showPurchaseHelp = true)
                        })
                    }
                }, {
                    Timber.d("onError: %s", it.message)
                    // As in loadComics, any non-gRPC Throwable is wrapped into a
                    // StatusRuntimeException through Status.fromThrowable.
                    view.showError(it as? StatusRuntimeException ?: Status.fromThrowable(it).asRuntimeException())
                })
        disposables.add(disposable)
    }

    private fun showCoinDialog(coin: Coin) {
        // view must be an AppCompatActivity, or the cast throws.
        CoinDialogHelper.show(coin, view as AppCompatActivity)
    }

    private fun purchaseWithCoin(chapter: Chapter) {
        // The coin lookup is synchronous on the caller's thread. On success, the cached
        // billingItem, which can be null, goes to the confirm dialog with the coin; on failure,
        // only the error message is shown.
        when (val result = getCoinUseCase.execute()) {
            is Result.Success -> view.showCoinConsumeConfirm(chapter, billingItem, result.value)
            is Result.Failure -> view.showMessage(result.error.message)
        }
    }
}
