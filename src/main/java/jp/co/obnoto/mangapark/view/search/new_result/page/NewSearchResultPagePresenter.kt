/*
 * Runs a result search for one tab and routes title taps to the view's open methods. search
 * chooses a keyword query or a same-author query by mode, maps the tab to a TitleType and loads on
 * the IO scheduler. Results are delivered to the view on the main thread, with the loading
 * indicator shown around the request. Subscriptions collect in one CompositeDisposable that the
 * lifecycle's ON_STOP event clears.
 */
package jp.co.obnoto.mangapark.view.search.new_result.page

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchResultMapper
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import network.api.model.TitleType
import timber.log.Timber

class NewSearchResultPagePresenter(
    private val view: NewSearchResultPageView,
    private val repositoryLegacy: LegacyMangaRepository
) : NewSearchResultPagePresenterContract,
    LifecycleObserver {
    private val disposables: CompositeDisposable = CompositeDisposable()

    override fun onTitleClicked(titleId: Int, titleGenre: TitleGenre) {
        // Genres with no matching branch, such as NONE, open nothing.
        when (titleGenre) {
            TitleGenre.MANGA -> view.openManga(titleId)
            TitleGenre.COMIC -> view.openComic(titleId)
            TitleGenre.MAGAZINE -> view.openMagazine(titleId)
            TitleGenre.LAB -> view.openLab(titleId)
            TitleGenre.NOVEL -> view.openNovel(titleId)
            else -> {
                // NOP
            }
        }

        Timber.d("onClickTitle")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        // clear, unlike dispose, leaves the container usable, so search can subscribe again after
        // a stop. Clearing cancels in-flight requests, and their doFinally still hides the
        // indicator.
        disposables.clear()
    }

    override fun search(tab: SearchTab, legacySearchMode: LegacySearchMode, keyword: String, titleId: Int) {
        Timber.d("onCreate")

        // UNRECOGNIZED mode runs no query, so the page keeps whatever it showed before.
        when (legacySearchMode) {
            LegacySearchMode.KEYWORD -> searchByKeyword(tab, keyword)
            LegacySearchMode.SAME_AUTHOR_TITLE -> searchBySameAuthor(tab, titleId)
            else -> {
                // NOP
            }
        }
    }

    private fun searchByKeyword(tab: SearchTab, keyword: String) {
        repositoryLegacy.newSearch(keyword, tab.toTitleType())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.setLoadingIndicator(true) }
            .doFinally { view.setLoadingIndicator(false) }
            .subscribeBy(
                onSuccess = { view.showResults(SearchResultMapper.map(it)) },
                onError = KeywordSearchErrorHandler
            )
            .addTo(disposables)
    }

    private fun searchBySameAuthor(tab: SearchTab, titleId: Int) {
        repositoryLegacy.getSameAuthorTitles(titleId, tab.toTitleType())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.setLoadingIndicator(true) }
            .doFinally { view.setLoadingIndicator(false) }
            .subscribeBy(
                onSuccess = { view.showResults(SearchResultMapper.map(it)) },
                onError = SameAuthorErrorHandler
            )
            .addTo(disposables)
    }

    /**
     * The when has no else branch, so adding a SearchTab constant stops this from compiling until
     * the new tab is mapped. RENTAL maps to MANGA, not to a type of its own name.
     */
    private fun SearchTab.toTitleType(): TitleType = when (this) {
        SearchTab.RENTAL -> TitleType.MANGA
        SearchTab.COMIC -> TitleType.COMIC
        SearchTab.LAB -> TitleType.LAB
        SearchTab.UNRECOGNIZED -> TitleType.UNRECOGNIZED
    }

    // Search errors are ignored.
    private object KeywordSearchErrorHandler : (Throwable) -> Unit {
        /**
         * Passing a handler to subscribeBy keeps RxJava from sending the error to its global error
         * handler. The view sees only the indicator being hidden and no results.
         */
        override fun invoke(error: Throwable) {
        }
    }

    // Search errors are ignored.
    private object SameAuthorErrorHandler : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
        }
    }
}
