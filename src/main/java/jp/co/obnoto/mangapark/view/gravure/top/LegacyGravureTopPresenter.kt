/*
 * Loads the gravure index from the repository on an IO thread and hands either the result or an
 * error to the view on the main thread. refresh is the only public entry point, and its flag
 * decides whether the view's loading indicator is switched on and off around the request. Every
 * subscription goes into one CompositeDisposable, which is cleared when an observed lifecycle
 * reaches ON_DESTROY.
 */
package jp.co.obnoto.mangapark.view.gravure.top

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.repository.grpc.LegacyGravureRepository

class LegacyGravureTopPresenter(
    private val view: GravureTopView,
    private val repository: LegacyGravureRepository
) : GravureTopPresenter, LifecycleObserver {

    /**
     * Subscriptions are collected here so they can be disposed together; they are cleared when the
     * observed lifecycle is destroyed.
     */
    private val disposables = CompositeDisposable()

    override fun refresh(isRefresh: Boolean) {
        loadIndex(isRefresh)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // clear() disposes any pending request but leaves the container usable, so a later refresh
        // can still add subscriptions to it.
        disposables.clear()
    }

    /**
     * The view always gets a StatusRuntimeException: errors of any other type are wrapped through
     * Status.fromThrowable before they are passed on.
     */
    private fun loadIndex(showIndicator: Boolean) {
        repository.getIndex()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoadingIndicator(showIndicator)
            }
            .doFinally {
                // doFinally runs after success, after error and also on disposal, so an indicator
                // that was shown is hidden in every case.
                hideLoadingIndicator(showIndicator)
            }
            .subscribeBy(
                onSuccess = {
                    view.showResult(it)
                },
                onError = {
                    view.showError(it as? StatusRuntimeException ?: Status.fromThrowable(it).asRuntimeException())
                }
            )
            .addTo(disposables)
    }

    private fun showLoadingIndicator(showIndicator: Boolean) {
        if (showIndicator) {
            view.setLoadingIndicator(true)
        }
    }

    private fun hideLoadingIndicator(showIndicator: Boolean) {
        if (showIndicator) {
            view.setLoadingIndicator(false)
        }
    }
}
