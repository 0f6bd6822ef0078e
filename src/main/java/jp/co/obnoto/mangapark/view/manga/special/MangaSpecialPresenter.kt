/*
 * Loads a special through SpecialRepository on the io scheduler, builds a MangaSpecialItem from
 * the response on the main thread and hands it to the view, showing the refresh view while each
 * request runs. Bookmark toggles add or delete the title's bookmark, then fetch the same special
 * again so the view gets updated data. The id stored by the public loadSpecial is reused by reload
 * and by that second fetch. Every subscription goes into one CompositeDisposable, which is cleared
 * when the lifecycle stops.
 */
package jp.co.obnoto.mangapark.view.manga.special

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.MangaSpecialItem
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.SpecialRepository
import timber.log.Timber

class MangaSpecialPresenter(
    private val view: LegacyMangaSpecialView,
    private val specialRepository: SpecialRepository,
    private val bookmarkRepository: BookmarkRepository
) : MangaSpecialPresenter2, LifecycleObserver {

    /**
     * Zero until loadSpecial is called; reload and the bookmark fetch read this value, so they use
     * whatever id was stored last.
     */
    private var specialId: Int = 0

    private val disposables = CompositeDisposable()

    override fun loadSpecial(specialId: Int) {
        this.specialId = specialId

        // The id is stored even when it is zero or negative, but no request is made for it.
        if (specialId > 0) {
            this.loadSpecial(specialId, false)
        }
    }

    /**
     * Only the two companion codes are handled and any other code is ignored; update data goes to
     * specialLoadSuccess, refresh goes to updateSpecialItem.
     */
    override fun reload(actionCode: Int) {
        when (actionCode) {
            ACTION_CODE_UPDATE_DATA -> {
                loadSpecial(specialId, false)
            }
            ACTION_CODE_REFRESH -> {
                loadSpecial(specialId, true)
            }
        }
    }

    /** 現在表示している特集データのID */
    fun getSpecialId(): Int {
        return specialId
    }

    override fun openTitleDetail(titleGenre: TitleGenre, titleId: Int) {
        view.openTitleDetail(titleGenre, titleId)
    }

    /**
     * The direction comes from the isBookmarking flag of the TitleIndex passed in, not from a new
     * query to the server.
     */
    override fun toggleFavorite(title: TitleIndex) {
        if (title.isBookmarking) {
            deleteBookmark(title.id)
        } else {
            addBookmark(title.id)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("onStop")
        view.showRefreshView(false)
        // clear disposes running requests but, unlike dispose, leaves the container usable, so
        // loads started after the next start can still be added.
        disposables.clear()
    }

    /**
     * isRefresh only picks the view callback; the request is the same in both modes.
     */
    private fun loadSpecial(specialId: Int, isRefresh: Boolean) {
        specialRepository.get(specialId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showRefreshView(true) }
            .doFinally { view.showRefreshView(false) }
            .subscribeBy(
                onSuccess = { res ->
                    val specialItem = MangaSpecialItem.factory.create(res)
                    if (isRefresh) {
                        view.updateSpecialItem(specialItem)
                    } else {
                        view.specialLoadSuccess(specialItem)
                    }
                },
                onError = { e ->
                    view.specialLoadFailure(e as StatusRuntimeException)
                }
            ).addTo(disposables)
    }

    private fun addBookmark(bookmarkId: Int) {
        // The special is fetched again only after the add succeeds, and getSpecialId is read at
        // that moment.
        bookmarkRepository.add(bookmarkId)
            .flatMap { specialRepository.get(getSpecialId()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showRefreshView(true) }
            .doFinally { view.showRefreshView(false) }
            .subscribeBy(
                onSuccess = { res ->
                    val specialItem = MangaSpecialItem.factory.create(res)
                    view.updateSpecialItem(specialItem)
                },
                onError = {}
            ).addTo(disposables)
    }

    private fun deleteBookmark(bookmarkId: Int) {
        // Same chain as addBookmark with delete as its first step; the view is updated only when
        // both the delete and the fetch succeed.
        bookmarkRepository.delete(bookmarkId)
            .flatMap { specialRepository.get(getSpecialId()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showRefreshView(true) }
            .doFinally { view.showRefreshView(false) }
            .subscribeBy(
                onSuccess = { res ->
                    val specialItem = MangaSpecialItem.factory.create(res)
                    view.updateSpecialItem(specialItem)
                },
                onError = {}
            ).addTo(disposables)
    }

    companion object {
        private const val ACTION_CODE_UPDATE_DATA = 2001
        private const val ACTION_CODE_REFRESH = 2002
    }

}
