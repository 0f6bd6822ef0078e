/*
 * Drives the search top screen: it reads, saves and deletes search keywords through use cases,
 * pushing the refreshed list back to the view after each change, and fetches the manga genre list
 * from the legacy repository. The genre fetch runs on the IO scheduler and reports to the view on
 * the main thread, with progress shown while it runs. Its subscription sits in a shared
 * CompositeDisposable that onStop clears, dropping any fetch still in flight.
 */
package jp.co.obnoto.mangapark.view.search.top

import androidx.lifecycle.LifecycleObserver
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository as LegacyRepository
import timber.log.Timber

class SearchTopPresenter @Inject constructor(
    private val view: SearchTopView,
    private val repositoryLegacy: LegacyRepository,
    private val getSearchKeywordsUseCase: GetSearchKeywordsUseCase,
    private val saveSearchKeywordsUseCase: SaveSearchKeywordsUseCase,
    private val deleteSearchKeywordsUseCase: DeleteSearchKeywordsUseCase
) : TopPresenter, LifecycleObserver {

    /**
     * Cleared rather than disposed in onStop, so it still accepts the subscription from a later
     * load after a restart.
     */
    private val disposables = CompositeDisposable()

    override fun close() {
        view.close()
    }

    override fun onStop() {
        Timber.d("onStop")
        // Progress is hidden before the fetch is dropped, so no spinner stays on screen.
        view.setLoading(false)
        disposables.clear()
    }


    override fun load() {
        view.showHistory(getSearchKeywordsUseCase.execute())
        loadGenres()
    }

    override fun saveSearchKeyword(keyword: String) {
        saveSearchKeywordsUseCase.execute(keyword)
        // History is re-read after saving, so the list shows the new keyword before the search
        // screen opens.
        view.showHistory(getSearchKeywordsUseCase.execute())
        view.startSearch(keyword)
    }

    override fun deleteSearchKeyword(keyword: String) {
        deleteSearchKeywordsUseCase.execute(keyword)
        view.showHistory(getSearchKeywordsUseCase.execute())
    }

    override fun requestClearHistory() {
        deleteSearchKeywordsUseCase.executeAll()
        view.showHistory(getSearchKeywordsUseCase.execute())
    }

    private fun loadGenres() {
        view.setLoading(true)
        repositoryLegacy.get(TitleGenre.MANGA)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                view.setLoading(false)
            }
            .subscribe({
                Timber.d("getGenre onNext")
                // Delivered on the main thread because of observeOn, so the view can touch its
                // widgets directly.
                view.showGenres(it)
            }, {
                Timber.d("getGenre onError:  " + it.message)
                view.showError(it as StatusRuntimeException)
            })
            .addTo(disposables)
    }
}
