/*
 * Loads a title's detail from RadioRepository on an IO thread, turns it into view data and shows
 * it on the main thread. loadContent must come first, because it sets the title id and genre that
 * reload and load reuse. The last loaded view data is kept so that chapter taps can offer the coin
 * balance. onStop drops any call still in flight.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.detail

import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.SeiyuRadioDetailViewData
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import jp.co.obnoto.mangapark.view.common.PurchaseDialog
import timber.log.Timber

/**
 * Loads a radio or voice-drama title with its episodes and the coin balance. A free (or bought)
 * episode opens the player; any other asks to buy it first.
 */
class SeiyuRadioDetailPresenter(
    private val view: SeiyuRadioDetailView,
    private val repository: RadioRepository
) {
    private val disposables = CompositeDisposable()
    private var titleId = 0
    /**
     * Stays NONE until loadContent runs, and reload checks this to skip loading before any title
     * is known.
     */
    private var titleGenre = TitleGenre.NONE
    private var viewData: SeiyuRadioDetailViewData? = null

    fun loadContent(titleId: Int, titleGenre: TitleGenre) {
        this.titleId = titleId
        this.titleGenre = titleGenre
        load()
    }

    /** Loads again what loadContent loaded (after the player or the coin shop closes). */
    fun reload() {
        if (titleGenre != TitleGenre.NONE) load()
    }

    /**
     * The loading display turns on here, and doFinally turns it off after success or error, and
     * also when onStop disposes the call.
     */
    private fun load() {
        view.setLoading(true)
        repository.getDetail(titleId)
            .map { SeiyuRadioDetailViewData.create(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view.setLoading(false) }
            .subscribe(
                {
                    // Kept before showing, so onChapterClicked works with the same data the screen
                    // shows.
                    viewData = it
                    view.showViewData(it)
                    view.onContentReady()
                },
                {
                    Timber.d(it)
                    view.showError(it as StatusRuntimeException)
                }
            )
            .addTo(disposables)
    }

    fun onChapterClicked(chapter: Chapter) {
        // Taps that come before the first successful load are ignored.
        val data = viewData ?: return
        if (chapter.chapterConsumeType == Chapter.ChapterConsumeType.FREE) {
            view.openPlayer(chapter.id, true, false, true)
        } else {
            // Any consume type other than FREE opens the purchase dialog with the current balance
            // and no billing item.
            view.showPurchaseDialog(chapter, data.balance, null)
        }
    }

    /** The coin-shortage button leads to the coin shop. */
    fun onLackButtonClicked(listener: PurchaseDialog.ConfirmDialogListener) {
        listener.onBillingClicked()
    }

    fun onRewardClicked() {
        view.openSkyflag()
    }

    fun onStop() {
        disposables.clear()
    }
}
