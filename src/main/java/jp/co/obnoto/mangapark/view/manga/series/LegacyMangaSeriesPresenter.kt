/*
 * Presenter for the series screen: it passes the chosen day to the view, turns a day string into a
 * tab index, and picks the series type for today's weekday.
 */
package jp.co.obnoto.mangapark.view.manga.series

import androidx.lifecycle.LifecycleObserver

import jp.co.obnoto.mangapark.data.model.ModelConverter
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.util.TimeFormatter.TimeFormat

class LegacyMangaSeriesPresenter(
    private val view: MangaSeriesView
) : MangaSeriesPresenter, LifecycleObserver {

    override fun showDay(day: String) {
        view.showDay(day)
    }

    /**
     * The index is the updateDay id of the converter that ModelConverter.fromDay returns for the
     * string, with END replaced by EVERYDAY's id.
     */
    override fun getDayIndex(day: String): Int {
        val series = ModelConverter.fromDay(day)
        // 終了した連載は毎日更新のタブに表示する
        return if (series == ModelConverter.END) {
            return ModelConverter.EVERYDAY.updateDay.id
        } else {
            series.updateDay.id
        }
    }

    override fun getSeriesType(): ModelConverter {
        val id = TimeFormat.currentDayOfWeek()
        // If no UpdateDay id equals the current day-of-week value, MON is used, so a series type
        // is always returned.
        val day = UpdateDay.values().firstOrNull { it.id == id } ?: UpdateDay.MON
        return ModelConverter.fromUpdateDay(day)
    }
}
