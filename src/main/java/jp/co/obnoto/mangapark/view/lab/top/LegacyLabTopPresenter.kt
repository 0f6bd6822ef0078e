/*
 * Presenter that passes lab top screen events to LabTopView and loads page data from
 * LegacyLabRepository. View creation and page selection load normally and call showPage, while
 * pull-to-refresh calls refreshPage and drives the refreshing indicator. Each load is fetched on
 * the IO scheduler and delivered on the main thread. Its subscription is kept in a shared
 * CompositeDisposable, which is cleared on ON_STOP only if this presenter is registered as a
 * lifecycle observer.
 */
package jp.co.obnoto.mangapark.view.lab.top

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.domain.repository.LegacyLabRepository
import timber.log.Timber

class LegacyLabTopPresenter(
    private val view: LabTopView,
    private val legacyLabRepository: LegacyLabRepository
) : LegacyLabTopActions, LifecycleObserver {
    /**
     * Holds every in-flight load; clear() on stop cancels them but leaves the container usable for
     * later loads.
     */
    private val disposables = CompositeDisposable()

    override fun onViewCreated() {
        loadItems(false)
    }

    override fun onPageSelected() {
        Timber.d("onPageSelected")
        loadItems(false)
    }

    override fun onTabSelected(position: Int) {
        view.selectTab(position)
    }

    override fun onRetryClick() {
        view.retry()
    }

    override fun onRefresh() {
        loadItems(isRefresh = true)
    }

    override fun onItemClick(position: Int) {
        view.openItem(position)
    }

    override fun openUrl(url: String) {
        view.openUrl(url)
    }

    override fun onLoadMore() {
        view.loadMore()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("onStop")
        // clear() rather than dispose(), so a load started after the screen returns can still be
        // added and tracked.
        disposables.clear()
    }

    /**
     * Shared by first load, page selection and refresh; isRefresh decides both the view callback
     * and which indicator is stopped.
     */
    private fun loadItems(isRefresh: Boolean) {
        showRefreshState(isRefresh)

        // doFinally sits after observeOn, so after success or error it runs on the main thread; it
        // also runs when onStop disposes the load, which stops the indicator.
        legacyLabRepository
            .get()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { onLoadFinished(isRefresh) }
            .subscribeBy(
                onSuccess = { res ->
                    Timber.d("subscribe")
                    if (isRefresh) {
                        view.refreshPage(res)
                    } else {
                        view.showPage(res)
                    }
                },
                onError = { e ->
                    Timber.d(e.message)
                    view.showError(e as StatusRuntimeException)
                }
            )
            .addTo(disposables)
    }

    // Stops the indicator that matches the kind of load that just ended.
    private fun onLoadFinished(isRefresh: Boolean) {
        if (isRefresh) {
            view.setRefreshing(false)
        } else {
            view.setLoading(false)
        }
    }

    /**
     * Only a refresh turns an indicator on here; a normal load only turns loading off when it
     * ends.
     */
    private fun showRefreshState(isRefresh: Boolean) {
        if (isRefresh) {
            view.setRefreshing(true)
        }
    }
}
