package jp.co.obnoto.mangapark.view.manga.favorite_history.page

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import h.a.h1
import h.d.b0.a
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.TitleIndexMapper
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.LegacyHistoryRepository
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity.FavoriteHistoryMode

class FavoriteHistoryPagePresenter(
    private val view: FavoriteHistoryPageView,
    private val bookmarkRepository: BookmarkRepository,
    private val legacyHistoryRepository: LegacyHistoryRepository
) : FavoriteHistoryPageContract, LifecycleObserver {

    private val disposables = h.d.v.a()

    /**
     * Observed as ON_STOP of the owning lifecycle. The loading indicator is cleared here whether
     * or not a load is still running, so it cannot stay visible after the screen stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        n.a.a.a("onStop")
        view.setLoading(false)
        disposables.a()
    }

    /**
     * This has the same mapping as showMode. NONE is a deliberate no-op, so a page in that mode
     * stays empty.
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

    /**
     * Despite its name, this removes the row at position from the view. It does not touch either
     * repository.
     */
    override fun showItem(position: Int) {
        view.removeItem(position)
    }

    override fun removeHistory(position: Int) {
        deleteHistory(position)
    }

    override fun removeBookmark(position: Int) {
        deleteBookmark(position)
    }

    override fun openTitle(genreId: Int, titleName: String) {
        view.navigateToTitle(genreId, titleName)
    }

    override fun openTitleIndex(titleIndex: TitleIndex) {
        view.navigateToTitle(titleIndex.genre, titleIndex.id)
    }

    private fun loadPurchased() {
        // Purchased titles go to showPurchased. Favorites and history are instead mapped to
        // TitleIndex and shown with showTitles.
        val s = legacyHistoryRepository.k()
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a({
                view.setLoading(true)
            })
            .a {
                view.setLoading(false)
            }
            .a({
                n.a.a.a("historyRepository.getIndexByPurchased() onNext")
                view.showPurchased(it)
            }, {
                n.a.a.a(it)
                // The error handler assumes every failure is an h1. Any other throwable type would
                // fail at this cast.
                view.showError(it as h1)
            })

        // Every load and delete is added to disposables, so the ON_STOP handler covers all work
        // started by this presenter.
        s.a(disposables)
    }

    private fun loadFavorite() {
        val s = legacyHistoryRepository.f()
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a({
                view.setLoading(true)
            })
            .a {
                view.setLoading(false)
            }
            .a({
                n.a.a.a("getTitle onNext")
                // Each title is converted with TitleIndexMapper before display. An empty
                // titlesList shows an empty list rather than an error.
                view.showTitles(it.titlesList.map {
                    TitleIndexMapper.toTitleIndex(it)
                })
            }, {
                n.a.a.a("getTitle onError: ${it.message}")
                view.showError(it as h1)
            })

        s.a(disposables)
    }

    private fun loadHistory() {
        val s = legacyHistoryRepository.i()
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a({
                view.setLoading(true)
            })
            .a {
                view.setLoading(false)
            }
            .a({
                n.a.a.a("getIndexByLastRead onNext")
                view.showTitles(it.titlesList.map {
                    TitleIndexMapper.toTitleIndex(it)
                })
            }, {
                view.showError(it as h1)
            })

        s.a(disposables)
    }

    private fun deleteBookmark(position: Int) {
        // The position is passed to the repository unchanged. The delete result is dropped, and
        // the subscriber receives the reloaded favorites, so the list reflects the server state
        // after the delete.
        val s = bookmarkRepository.o(position)
            // Reload the favorites once the bookmark is deleted
            .a({
                legacyHistoryRepository.f()
            })
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a({
                view.setLoading(true)
            })
            .a {
                view.setLoading(false)
            }
            .a({
                view.showTitles(it.titlesList.map {
                    TitleIndexMapper.toTitleIndex(it)
                })
            }, {
                n.a.a.a("deleteBookmark onError: ${it.message}")
                view.showError(it as h1)
            })

        s.a(disposables)
    }

    private fun deleteHistory(position: Int) {
        // A single position is wrapped in a one-element list. The history is then reloaded so the
        // shown list reflects the state after the delete.
        val s = legacyHistoryRepository.a(listOf(position))
            // Reload the reading history once the entry is deleted
            .a({
                legacyHistoryRepository.i()
            })
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a({
                view.setLoading(true)
            })
            .a {
                view.setLoading(false)
            }
            .a({
                view.showTitles(it.titlesList.map {
                    TitleIndexMapper.toTitleIndex(it)
                })
            }, {
                n.a.a.a("deleteHistory onError: ${it.message}")
                view.showError(it as h1)
            })

        s.a(disposables)
    }
}
