/*
 * Loads a lab title list by mapping the list type to one of four repository calls. Each call runs
 * on an IO thread and is delivered on the main thread. The view's loading indicator is turned on
 * before subscribing and off in doFinally. onCreate and reload both go through dispatchLoad, so a
 * retry repeats the original request. Subscriptions are kept in a CompositeDisposable that is
 * cleared when an observed lifecycle reaches ON_STOP, which also drops any request still in
 * flight.
 */
package jp.co.obnoto.mangapark.view.lab.title_list

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.repository.grpc.LegacyLabRepository
import jp.co.obnoto.mangapark.view.lab.title_list.LabTitleListActivity.ListType
import timber.log.Timber

class LabTitleListPresenter(
    val view: LabTitleListView,
    private val LegacyLabRepository: LegacyLabRepository
) : LabTitlePresenter, LifecycleObserver {

    private var disposables = CompositeDisposable()

    override fun onCreate(type: ListType, id: Int) {
        Timber.d("onCreate $type")

        dispatchLoad(type, id)
    }

    override fun onClickTitle(titleId: Int) {
        Timber.d("onClickTitle")

        view.moveToDetail(titleId)
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("onStop")

        // clear() leaves the container reusable, so loads started after a stop are still tracked.
        disposables.clear()
    }

    /**
     * 再読み込み
     */
    override fun reload(type: ListType, id: Int) {
        dispatchLoad(type, id)
    }

    /**
     * カテゴリのタイトルリスト読み込み
     *
     * @param id タイトルのカテゴリID
     */
    private fun loadCategory(id: Int) {
        // The indicator is switched on synchronously before the request starts. doFinally switches
        // it off after success, after error, or when the subscription is disposed on stop.
        view.setLoadingIndicator(true)

        LegacyLabRepository.getIndexCategory(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                view.setLoadingIndicator(false)
            }
            .subscribe(
                {
                    Timber.d("subscribe")
                    // The category response is passed on unchanged, and the view itself handles an
                    // empty category. Contest emptiness, by contrast, is checked here.
                    view.setupCategory(it)
                },
                {
                    Timber.d(it.message)
                    view.showApiErrorDialog(it as StatusRuntimeException)
                }
            )
            .addTo(disposables)
    }

    /**
     * コンテストのタイトルリスト読み込み
     *
     * @param id コンテストのID
     */
    private fun loadContest(id: Int) {
        view.setLoadingIndicator(true)

        LegacyLabRepository.getIndexContest(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                view.setLoadingIndicator(false)
            }
            .subscribe(
                {
                    Timber.d("subscribe")
                    // A contest without titles shows the empty state with contestName as its
                    // toolbar title instead of building a list.
                    if (it.titlesList.isEmpty()) view.showEmpty(it.contestName)
                    else view.setupContest(it)
                },
                {
                    Timber.d(it.message)
                    view.showApiErrorDialog(it as StatusRuntimeException)
                }
            )
            .addTo(disposables)
    }

    /**
     * 取得するタイトルリストの分岐をする
     *
     * @param type タイトルリストの種類
     * @param id    データID
     */
    private fun dispatchLoad(type: ListType, id: Int) {
        when (type) {
            ListType.RANKING -> loadRanking()
            ListType.CATEGORY -> loadCategory(id)
            ListType.CONTEST -> loadContest(id)
            // FEEDBACK loads the pickup list, and UNRECOGNIZED falls back to the ranking. Ranking
            // and pickup take no id, so id only matters for category and contest.
            ListType.FEEDBACK -> loadPickup()
            ListType.UNRECOGNIZED -> {
                loadRanking()
            }
        }
    }

    /**
     * ランキングのタイトルリスト読み込み
     */
    private fun loadRanking() {
        view.setLoadingIndicator(true)

        // The monthly ranking request needs no parameters.
        LegacyLabRepository.getMonthlyRanking()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                view.setLoadingIndicator(false)
            }
            .subscribe(
                {
                    Timber.d("subscribe")
                    view.setupRanking(it)
                },
                {
                    Timber.d(it.message)
                    view.showApiErrorDialog(it as StatusRuntimeException)
                }
            )
            .addTo(disposables)
    }

    /**
     * ピックアップのタイトルリスト読み込み
     */
    private fun loadPickup() {
        view.setLoadingIndicator(true)

        LegacyLabRepository.getIndexPickup()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                view.setLoadingIndicator(false)
            }
            .subscribe(
                {
                    Timber.d("subscribe")
                    view.setupPickup(it)
                },
                {
                    Timber.d(it.message)
                    view.showApiErrorDialog(it as StatusRuntimeException)
                }
            )
            .addTo(disposables)
    }
}
