/*
 * Loads the favorites, reading-history and purchased lists for one page and handles deletions,
 * passing results and errors to the view. Each request runs on the IO scheduler and delivers on
 * the main thread. The loading indicator is shown on subscribe and hidden when the request ends.
 * Every subscription is added to one CompositeDisposable that is cleared on ON_STOP, so this
 * object must be added as an observer of a lifecycle for that cleanup to happen. A delete is
 * chained to a reload of the same list, so the view receives the updated list rather than a single
 * removal.
 */
package jp.co.obnoto.mangapark.view.manga.favorite_history.page

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.TitleIndexMapper
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.LegacyHistoryRepository
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity.FavoriteHistoryMode
import timber.log.Timber

class FavoriteHistoryPagePresenter(
    private val view: FavoriteHistoryPageView,
    private val bookmarkRepository: BookmarkRepository,
    private val legacyHistoryRepository: LegacyHistoryRepository
) : FavoriteHistoryPageContract, LifecycleObserver {

    /**
     * clear() disposes the current subscriptions but leaves the container usable, so loads started
     * after a restart are still tracked.
     */
    private val disposables = CompositeDisposable()

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("onStop")
        // The indicator is hidden explicitly here, and each doFinally block also calls
        // setLoading(false) when its subscription is disposed by the clear below.
        view.setLoading(false)
        disposables.clear()
    }

    /**
     * Behaves the same as showMode. NONE starts no request, so the view keeps whatever it already
     * shows.
     */
    override fun switchMode(mode: FavoriteHistoryMode) {
        when (mode) {
            FavoriteHistoryMode.FAVORITE -> loadFavorite()
            FavoriteHistoryMode.HISTORY -> loadHistory()
            FavoriteHistoryMode.PURCHASED -> loadPurchased()
            FavoriteHistoryMode.NONE -> {
            }
        }
    }

    override fun showMode(mode: FavoriteHistoryMode) {
        when (mode) {
            FavoriteHistoryMode.FAVORITE -> loadFavorite()
            FavoriteHistoryMode.HISTORY -> loadHistory()
            FavoriteHistoryMode.PURCHASED -> loadPurchased()
            FavoriteHistoryMode.NONE -> {
            }
        }
    }

    override fun showItem(position: Int) {
        view.removeItem(position)
    }

    /**
     * The position is passed to the repository unchanged, wrapped in a one-element list.
     */
    override fun removeHistory(position: Int) {
        deleteHistory(position)
    }

    /**
     * The position is passed to bookmarkRepository.delete unchanged.
     */
    override fun removeBookmark(position: Int) {
        deleteBookmark(position)
    }

    override fun openTitle(genreId: Int, titleName: String) {
        view.navigateToTitle(genreId, titleName)
    }

    /**
     * The TitleIndex's genre and id are passed as the two navigation arguments.
     */
    override fun openTitleIndex(titleIndex: TitleIndex) {
        view.navigateToTitle(titleIndex.genre, titleIndex.id)
    }

    private fun loadPurchased() {
        // This is the only load that passes the repository result to the view as is, through
        // showPurchased, without mapping it to TitleIndex objects.
        val s = legacyHistoryRepository.getIndexByPurchased()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({
                view.setLoading(true)
            })
            .doFinally {
                view.setLoading(false)
            }
            .subscribe({
                Timber.d("historyRepository.getIndexByPurchased() onNext")
                view.showPurchased(it)
            }, {
                Timber.e(it)
                // The error handler assumes every failure is a StatusRuntimeException. Any other throwable type would
                // fail at this cast.
                view.showError(it as StatusRuntimeException)
            })

        // Registering the subscription here is what lets onStop cancel an in-flight request.
        s.addTo(disposables)
    }

    private fun loadFavorite() {
        val s = legacyHistoryRepository.getIndexByBookmark()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({
                view.setLoading(true)
            })
            .doFinally {
                view.setLoading(false)
            }
            .subscribe({
                Timber.d("getTitle onNext")
                // Each entry in titlesList is converted by TitleIndexMapper. An empty list reaches
                // showTitles as an empty list.
                view.showTitles(it.titlesList.map {
                    TitleIndexMapper.toTitleIndex(it)
                })
            }, {
                Timber.d("getTitle onError: ${it.message}")
                view.showError(it as StatusRuntimeException)
            })

        s.addTo(disposables)
    }

    private fun loadHistory() {
        val s = legacyHistoryRepository.getIndexByLastRead()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({
                view.setLoading(true)
            })
            .doFinally {
                view.setLoading(false)
            }
            .subscribe({
                Timber.d("getIndexByLastRead onNext")
                // History uses the same title conversion and the same view method as favorites, so
                // the view cannot tell which list it received.
                view.showTitles(it.titlesList.map {
                    TitleIndexMapper.toTitleIndex(it)
                })
            }, {
                view.showError(it as StatusRuntimeException)
            })

        s.addTo(disposables)
    }

    private fun deleteBookmark(position: Int) {
        val s = bookmarkRepository.delete(position)
            // Reload the favorites once the bookmark is deleted
            .flatMap({
                legacyHistoryRepository.getIndexByBookmark()
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({
                view.setLoading(true)
            })
            .doFinally {
                view.setLoading(false)
            }
            .subscribe({
                view.showTitles(it.titlesList.map {
                    TitleIndexMapper.toTitleIndex(it)
                })
            }, {
                Timber.d("deleteBookmark onError: ${it.message}")
                view.showError(it as StatusRuntimeException)
            })

        s.addTo(disposables)
    }

    private fun deleteHistory(position: Int) {
        // If hiding fails, the history is not reloaded and the list on screen stays as it was.
        val s = legacyHistoryRepository.hideHistory(listOf(position))
            // Reload the reading history once the entry is deleted
            .flatMap({
                legacyHistoryRepository.getIndexByLastRead()
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({
                view.setLoading(true)
            })
            .doFinally {
                view.setLoading(false)
            }
            .subscribe({
                // The view receives the whole reloaded history list, so it no longer contains the
                // hidden entry.
                view.showTitles(it.titlesList.map {
                    TitleIndexMapper.toTitleIndex(it)
                })
            }, {
                Timber.d("deleteHistory onError: ${it.message}")
                view.showError(it as StatusRuntimeException)
            })

        s.addTo(disposables)
    }
}
