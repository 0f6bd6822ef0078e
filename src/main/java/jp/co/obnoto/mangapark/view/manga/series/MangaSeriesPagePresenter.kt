/*
 * Loads a series page's title index from LegacyMangaRepository on the io scheduler and passes the
 * result or the error to MangaSeriesPageView on the main thread. refresh, reload and load all run
 * the same fetch; isFirst only decides whether the progress indicator is shown. Every subscription
 * goes into one CompositeDisposable, which is cleared when the observed lifecycle reaches ON_STOP,
 * so results still in flight are dropped.
 */
package jp.co.obnoto.mangapark.view.manga.series

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import jp.co.obnoto.mangapark.data.model.ApiError

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import jp.co.obnoto.mangapark.data.model.ModelConverter
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.MangaSeriesData
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository

class MangaSeriesPagePresenter(
    private val view: MangaSeriesPageView,
    private val repositoryLegacy: LegacyMangaRepository
) : MangaSeriesPageContract, LifecycleObserver {

    /**
     * clear() in onStop disposes the held fetches but leaves the container usable, so fetches
     * started after a later restart are still tracked.
     */
    private val disposables = CompositeDisposable()

    private fun fetchSeries(series: ModelConverter, isFirst: Boolean) {

        repositoryLegacy.getIndex(series.updateDay)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { showLoading(isFirst) }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideLoading(isFirst) }
            .subscribeBy(
                onSuccess = { view.showSeries(MangaSeriesData.fromResponse(it)) },
                onError = { view.showError(it as ApiError) }
            )
            .addTo(disposables)
    }

    override fun refreshSeries(seriesType: ModelConverter, isFirst: Boolean) {
        fetchSeries(seriesType, isFirst)
    }

    override fun reloadSeries(seriesType: ModelConverter, isFirst: Boolean) {
        fetchSeries(seriesType, isFirst)
    }

    override fun loadSeries(seriesType: ModelConverter, isFirst: Boolean) {
        fetchSeries(seriesType, isFirst)
    }

    /**
     * 作品詳細画面に遷移する。
     *
     * @param titleGenre 対象の作品のジャンル。
     * @param titleId 対象の作品のID。
     */
    override fun openTitleDetail(titleGenre: TitleGenre, titleId: Int) {
        view.openTitleDetail(titleGenre, titleId)
    }

    /**
     * Turns the view's loading state off, then disposes pending fetches so no success or error
     * reaches the view after the stop.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        view.setLoading(false)
        disposables.clear()
    }

    /**
     * ユーザーに読み込み中の表現を出す。
     */
    private fun showLoading(isFirst: Boolean) {
        // Only a first load shows the progress indicator. Later fetches (isFirst false) show
        // nothing from this presenter.
        if (isFirst) {
            view.setProgressVisible(true)
        }
    }

    /**
     * 読み込み中の表現を消す。
     */
    private fun hideLoading(isFirst: Boolean) {
        if (isFirst) {
            view.setProgressVisible(false)
        }
    }
}
