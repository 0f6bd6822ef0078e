package jp.co.obnoto.mangapark.view.manga.series

import androidx.fragment.app.Fragment
import jp.co.obnoto.mangapark.data.model.ModelConverter

/**
 * A page of the top shell. Its content (the page's view model and controller) is joined by later
 * work; until then the page is empty.
 */
class MangaSeriesFragmentHolder : Fragment(), LegacyMangaSeriesContract.View {

    override fun onSelected() {}

    override fun selectDay(series: ModelConverter) {}

    companion object {
        fun newInstance() = MangaSeriesFragmentHolder()
    }
}
