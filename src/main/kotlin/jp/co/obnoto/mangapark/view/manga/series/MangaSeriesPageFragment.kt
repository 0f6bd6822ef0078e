/*
 * Shows one weekday's titles as a two-column Epoxy grid with pull to refresh, a progress view and
 * an error panel with a retry button. The series type is read back from the arguments. The
 * presenter is registered on the view's lifecycle and starts the first load as soon as the view is
 * created. Its results come back through showSeries, showError and the two loading setters.
 */
package jp.co.obnoto.mangapark.view.manga.series

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.epoxy.EpoxyRecyclerView
import dagger.android.support.DaggerFragment
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ModelConverter
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.MangaSeriesData
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.data.model.ApiError

/** One series tab: the titles updated on its day (MangaSeriesPagePresenter, MangaSeriesPageController). */
class MangaSeriesPageFragment : DaggerFragment(), MangaSeriesPageView {

    @Inject
    lateinit var repository: LegacyMangaRepository

    /**
     * Written only by newInstance as the enum name. A missing argument fails the non-null
     * assertion, and an unknown name makes valueOf throw.
     */
    private val series by lazy { ModelConverter.valueOf(requireArguments().getString(ARG_SERIES)!!) }
    private val presenter by lazy { MangaSeriesPagePresenter(this, repository) }
    /**
     * The controller's spanCount must match the grid's SPAN_COUNT so that its spanSizeLookup gives
     * each model the right share of the two columns.
     */
    private val controller by lazy { MangaSeriesPageController(presenter).apply { spanCount = SPAN_COUNT } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_manga_series_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<EpoxyRecyclerView>(R.id.series_list).apply {
            layoutManager = GridLayoutManager(context, SPAN_COUNT).apply { spanSizeLookup = controller.spanSizeLookup }
            setController(controller)
        }
        // A pull to refresh loads with isFirst false, while the retry button below reloads with
        // isFirst true.
        view.findViewById<SwipeRefreshLayout>(R.id.series_refresh).setOnRefreshListener { presenter.refreshSeries(series, false) }
        view.findViewById<View>(R.id.series_retry).setOnClickListener { presenter.reloadSeries(series, true) }
        // Observes the view's lifecycle rather than the fragment's, so the presenter follows each
        // view recreation.
        viewLifecycleOwner.lifecycle.addObserver(presenter)
        presenter.loadSeries(series, true)
    }

    override fun showSeries(data: MangaSeriesData) {
        // A successful load always hides an earlier error panel.
        view?.findViewById<View>(R.id.series_error)?.isVisible = false
        controller.setData(data)
    }

    override fun showError(error: ApiError) {
        // Results that arrive after the view is gone are dropped.
        val view = view ?: return
        view.findViewById<View>(R.id.series_error).isVisible = true
        view.findViewById<TextView>(R.id.series_error_message).text = error.title
    }

    override fun openTitleDetail(titleGenre: TitleGenre, titleId: Int) {
        startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), titleId, titleGenre))
    }

    /**
     * Drives the swipe spinner; setProgressVisible drives the separate progress view.
     */
    override fun setLoading(loading: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(R.id.series_refresh)?.isRefreshing = loading
    }

    override fun setProgressVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.series_progress)?.isVisible = visible
    }

    companion object {
        private const val ARG_SERIES = "series"
        private const val SPAN_COUNT = 2

        fun newInstance(series: ModelConverter) = MangaSeriesPageFragment().apply {
            arguments = Bundle().apply { putString(ARG_SERIES, series.name) }
        }
    }
}
