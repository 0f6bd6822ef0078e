/*
 * Runs a voice-actor search on an IO thread and shows its result or error on the main thread. The
 * initial of the last search is remembered so that onRefresh can repeat it.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.search_result

import api.proto.radio.SearchByActorNameRequest
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.SearchCondition
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import timber.log.Timber

/** Searches radio and voice-drama titles by the kana row of the voice actor's name. */
class SearchResultPresenter(
    private val view: SearchResultView,
    private val repository: RadioRepository
) {
    private val disposables = CompositeDisposable()
    private var initialChar: SearchByActorNameRequest.InitialChar? = null

    fun searchByInitial(initialChar: SearchByActorNameRequest.InitialChar) {
        // Stored before the call, so a failed search can still be retried.
        this.initialChar = initialChar
        view.setLoading(true)
        repository.searchByActorName(initialChar)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view.setLoading(false) }
            .subscribe({ view.showResult(it) }, {
                Timber.d(it)
                view.showError(it as StatusRuntimeException)
            })
            .addTo(disposables)
    }

    /**
     * Maps the condition's initial to the request enum by name, so both enums need matching
     * constant names.
     */
    fun search(condition: SearchCondition) =
        searchByInitial(SearchByActorNameRequest.InitialChar.valueOf(condition.initialChar.name))

    /** Searches the last initial again (the error dialog's retry). */
    fun onRefresh() {
        // Does nothing before the first search.
        initialChar?.let { searchByInitial(it) }
    }

    fun onStop() {
        // Disposing the calls also runs doFinally, so the loading display is turned off.
        disposables.clear()
    }
}
