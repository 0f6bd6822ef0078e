/*
 * Declares the view and presenter sides of the series page's weekday tabs and of each weekday
 * page. The tab presenter maps a day name to a tab index and supplies the default series type. The
 * page presenter loads, refreshes or reloads one series type and reports titles, errors, loading
 * and title taps back to its view.
 */
package jp.co.obnoto.mangapark.view.manga.series

import jp.co.obnoto.mangapark.data.model.ModelConverter
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.MangaSeriesData
import jp.co.obnoto.mangapark.data.model.ApiError

/** The series page's weekday tabs as LegacyMangaSeriesPresenter drives them. */
interface MangaSeriesView {
    fun showDay(day: String)
}

interface MangaSeriesPresenter {
    fun showDay(day: String)
    fun getDayIndex(day: String): Int
    fun getSeriesType(): ModelConverter
}

/** One weekday's page as MangaSeriesPagePresenter drives it. */
interface MangaSeriesPageView {
    fun showSeries(data: MangaSeriesData)
    fun showError(error: ApiError)
    fun openTitleDetail(titleGenre: TitleGenre, titleId: Int)
    fun setLoading(loading: Boolean)
    fun setProgressVisible(visible: Boolean)
}

/**
 * In MangaSeriesPageFragment, loadSeries and reloadSeries pass isFirst as true, while
 * refreshSeries (pull to refresh) passes false.
 */
interface MangaSeriesPageContract {
    fun loadSeries(seriesType: ModelConverter, isFirst: Boolean)
    fun refreshSeries(seriesType: ModelConverter, isFirst: Boolean)
    fun reloadSeries(seriesType: ModelConverter, isFirst: Boolean)
    fun openTitleDetail(titleGenre: TitleGenre, titleId: Int)
}
