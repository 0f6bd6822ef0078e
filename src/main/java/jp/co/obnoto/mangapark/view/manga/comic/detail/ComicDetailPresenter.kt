/*
 * Drives a comic or magazine title detail screen. bind stores the title id and genre, starts a
 * load and logs a screen event, and onRestart reloads with the same id and genre. Each load picks
 * a repository call by genre, runs it on an IO thread and delivers the result on the main thread;
 * the response updates the billing item, passes the coin to a dialog helper, then fills either the
 * full content (reload) or the title info (first load). Click callbacks map to view navigation
 * methods, chosen by store tag and, for other titles, also by genre. The view is cast to
 * ComicDetailActivity and AppCompatActivity, so it must be such an activity.
 */
package jp.co.obnoto.mangapark.view.manga.comic.detail

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver

import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ListSectionKind
import jp.co.obnoto.mangapark.data.model.view.ListSectionKind.StoreTag.COMPONENT_TITLES
import jp.co.obnoto.mangapark.data.model.view.ListSectionKind.StoreTag.RECOMMEND
import jp.co.obnoto.mangapark.data.model.view.ListSectionKind.StoreTag.SAME_AUTHOR_TITLES
import jp.co.obnoto.mangapark.data.model.view.ListSectionKind.StoreTag.SAME_MAGAZINE_CHAPTERS
import jp.co.obnoto.mangapark.data.model.view.ListSectionKind.StoreTag.SAME_TITLE_CHAPTERS
import jp.co.obnoto.mangapark.data.model.view.title.detail.ComicDetailModel
import jp.co.obnoto.mangapark.domain.launcher.IntentLauncher
import jp.co.obnoto.mangapark.domain.result.Result
import jp.co.obnoto.mangapark.domain.usecase.coin.GetCoinUseCase
import jp.co.obnoto.mangapark.infra.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.infra.tracking.AnalyticsTracker
import jp.co.obnoto.mangapark.util.CoinDialogHelper
import timber.log.Timber

class ComicDetailPresenter(
    private val view: ComicDetailView,
    private val tracker: AnalyticsTracker,
    private val repositoryLegacy: LegacyMangaRepository,
    private val getCoinUseCase: GetCoinUseCase
) : ComicDetailListener,
    LifecycleObserver {

    /**
     * Holds the load subscriptions; onStop clears rather than disposes it, so it can still take
     * the reload started in onRestart.
     */
    private val disposables = CompositeDisposable()
    /**
     * Genre and id are set only by bind; until then the genre is NONE, so load and
     * onOtherTitleClicked do nothing.
     */
    private var titleGenre = TitleGenre.NONE
    private var titleId = 0
    /**
     * Billing item from the latest loaded model; null until the first response arrives, and passed
     * on as it is to the coin dialog.
     */
    private var billingItem: BillingItem? = null

    // <editor-fold desc="LifecycleObserver">

    override fun onRestart() {
        // Reloads with showContent = true, so the response goes to showContent rather than
        // showTitleInfo.
        load(showContent = true)
    }

    override fun onStop() {
        // Disposes pending loads, so their results are dropped and their doFinally clears the
        // loading state.
        disposables.clear()
    }

    // </editor-fold>

    // <editor-fold desc="ComicDetailListener">

    override fun onStoreTagClicked(
        lambdaChapterId: Int,
        lambdaStoreTag: ListSectionKind.StoreTag
    ) {
        // Any other tag, such as RECOMMEND, is ignored here.
        when (lambdaStoreTag) {
            SAME_TITLE_CHAPTERS -> view.openVolumeList(chapterId = lambdaChapterId)
            SAME_MAGAZINE_CHAPTERS -> view.openIssueList(chapterId = lambdaChapterId)
            SAME_AUTHOR_TITLES -> view.openSameAuthorTitles(chapterId = lambdaChapterId)
            COMPONENT_TITLES -> view.openMagazineTitles(chapterId = lambdaChapterId)
            else -> Unit
        }
    }

    override fun onOtherTitleClicked(
        lambdaChapterId: Int,
        lambdaStoreTag: ListSectionKind.StoreTag
    ) {
        // The same tag can lead to different screens by genre: with COMIC, SAME_TITLE_CHAPTERS
        // opens the other title, but with MAGAZINE it does nothing.
        when (titleGenre) {
            TitleGenre.COMIC -> {
                when (lambdaStoreTag) {
                    SAME_TITLE_CHAPTERS ->
                        view.openOtherTitle(chapterId = lambdaChapterId)
                    SAME_AUTHOR_TITLES, RECOMMEND ->
                        view.openTitleList(chapterId = lambdaChapterId, titleGenre = TitleGenre.COMIC)
                    else -> Unit
                }
            }

            TitleGenre.MAGAZINE -> {
                when (lambdaStoreTag) {
                    SAME_MAGAZINE_CHAPTERS ->
                        view.openOtherTitle(chapterId = lambdaChapterId)
                    COMPONENT_TITLES, RECOMMEND ->
                        view.openTitleList(chapterId = lambdaChapterId, titleGenre = TitleGenre.COMIC)
                    else -> Unit
                }
            }

            else -> Unit
        }

    }

    /**
     * The three viewer callbacks differ only in the isViewer and cacheIfRequired flags; only
     * onReadClicked also sends a tracking event.
     */
    override fun onOpenViewerClicked(lambdaChapterId: Int) {
        view.openMangaViewerWithoutRecord(
            chapterId = lambdaChapterId,
            isViewer = true,
            cacheIfRequired = true
        )
    }

    override fun onReadClicked(lambdaChapterId: Int) {
        view.openMangaViewerWithoutRecord(
            chapterId = lambdaChapterId,
            isViewer = false,
            cacheIfRequired = true
        )
        tracker.trackRead(
            chapterId = lambdaChapterId
        )
    }

    override fun onReadWithoutRecordClicked(lambdaChapterId: Int) {
        view.openMangaViewerWithoutRecord(
            chapterId = lambdaChapterId,
            isViewer = true,
            cacheIfRequired = false
        )
    }

    /**
     * Does not open the chapter directly; it first looks up coins and shows the coin consume
     * dialog.
     */
    override fun onChapterClicked(lambdaChapter: Chapter) {
        purchaseChapter(chapter = lambdaChapter)
    }

    /**
     * The only callback that uses openMangaViewer rather than openMangaViewerWithoutRecord.
     */
    override fun onPurchaseClicked(lambdaChapterId: Int) {
        view.openMangaViewer(
            chapterId = lambdaChapterId,
            isViewer = true,
            cacheIfRequired = true
        )
    }

    override fun onAuthorClicked(lambdaAuthor: String, lambdaChapterId: Int) {
        view.openSameAuthorSearch(
            chapterId = lambdaChapterId,
            author = lambdaAuthor
        )
    }

    // </editor-fold>

    override fun bind(titleId: Int, titleGenre: TitleGenre) {
        // Both fields must be set before load, which reads them rather than taking arguments.
        this.titleId = titleId
        this.titleGenre = titleGenre

        // showContent = false makes the first response go to showTitleInfo.
        load(showContent = false)
        // Logged right after the load starts, whatever the load's outcome.
        trackScreen(titleGenre, titleId)
    }

    private fun load(showContent: Boolean) {
        // For any other genre no request is made and the loading state is not touched.
        when (titleGenre) {
            TitleGenre.COMIC -> fetchComic(
                this.titleId,
                showContent,
            )
            TitleGenre.MAGAZINE -> fetchMagazine(
                this.titleId,
                showContent,
            )

            else -> Unit
        }
    }

    private fun purchaseChapter(
        chapter: Chapter,
    ) {
        // Runs on the calling thread without Rx; on success the dialog gets the chapter, the
        // stored billing item and the coin value, and on failure the error's exception is shown.
        when (val result = getCoinUseCase.execute()) {
            is Result.Success -> {
                view.showCoinConsumeDialog(chapter, billingItem, result.value)
            }
            is Result.Failure -> view.showError(result.error.exception)
        }
    }

    private fun fetchComic(titleId: Int, showContent: Boolean) {
        // Loading is set on subscribe and cleared in doFinally, which runs after success, error or
        // dispose.
        val disposable = repositoryLegacy.getComicDetail(titleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.setLoading(true) }
            .doFinally { view.setLoading(false) }
            .subscribe({ response ->
                Timber.d("onResponse")
                val model = ComicDetailModel.mapper(response)
                // Stored before the dialog and the content update, so later chapter clicks use
                // this billing item.
                billingItem = model.billingItem
                showCoinDialog(model.coin)
                if (showContent) {
                    view.showContent(ComicDetailModel.mapper(response))
                } else {
                    // If IntentLauncher reports it cannot launch from this activity, a copy with
                    // isLaunchDisabled = true is shown instead of the model.
                    val result = if (IntentLauncher.canLaunch(view as ComicDetailActivity)) {
                        model
                    } else {
                        model.copy(isLaunchDisabled = true)
                    }
                    view.showTitleInfo(result)
                }
            }, { e ->
                Timber.d("onError: %s", e.message)
                // gRPC status errors reach showError as they are; any other throwable is
                // wrapped in a StatusRuntimeException first.
                view.showError(e as? StatusRuntimeException ?: Status.fromThrowable(e).asRuntimeException())
            })
        // Tracking the subscription lets onStop cancel it.
        disposable.addTo(disposables)
    }

    private fun fetchMagazine(titleId: Int, showContent: Boolean) {
        val disposable = repositoryLegacy.getMagazineDetail(titleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.setLoading(true) }
            .doFinally { view.setLoading(false) }
            .subscribe({ response ->
                Timber.d("onResponse")
                val model = ComicDetailModel.mapper(response)
                billingItem = model.billingItem
                showCoinDialog(model.coin)
                if (showContent) {
                    view.showContent(model)
                } else {
                    val result = if (IntentLauncher.canLaunch(view as ComicDetailActivity)) {
                        model
                    } else {
                        model.copy(isLaunchDisabled = true)
                    }
                    view.showTitleInfo(result)
                }
            }, { e ->
                Timber.d("onError: %s", e.message)
                view.showError(e as? StatusRuntimeException ?: Status.fromThrowable(e).asRuntimeException())
            })
        disposable.addTo(disposables)
    }

    private fun showCoinDialog(coin: Coin) {
        // Needs the view to be an AppCompatActivity, or the cast throws.
        CoinDialogHelper.show(coin, view as AppCompatActivity)
    }

    private fun trackScreen(titleGenre: TitleGenre, titleId: Int) {
        // For example, MAGAZINE with titleId 42 sends MAGAZINE_DETAIL with the parameter
        // "chapterId" = "42".
        tracker.track(
            ScreenTypeMapper.invoke(titleGenre),
            AnalyticsTracker.Param("chapterId", titleId.toString())
        )
    }

    /**
     * A function object from genre to screen type; any genre other than COMIC or MAGAZINE maps to
     * NONE.
     */
    private object ScreenTypeMapper : (TitleGenre) -> AnalyticsTracker.TrackerScreen {
        override fun invoke(titleGenre: TitleGenre): AnalyticsTracker.TrackerScreen {
            return when (titleGenre) {
                TitleGenre.COMIC -> AnalyticsTracker.TrackerScreen.COMIC_DETAIL
                TitleGenre.MAGAZINE -> AnalyticsTracker.TrackerScreen.MAGAZINE_DETAIL
                else -> AnalyticsTracker.TrackerScreen.NONE
            }
        }
    }
}
