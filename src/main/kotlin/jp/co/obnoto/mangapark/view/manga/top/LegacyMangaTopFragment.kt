/*
 * Shows the manga top page, whose view model drives everything it displays. The view model is
 * built once per fragment with the shell's TopHostDelegate and injected dependencies. The fragment
 * observes three streams from it: the header feeds the Epoxy controller, the loading state drives
 * the refresh spinner, and the error shows or hides the error panel. Scroll resting points, pull
 * to refresh and retry go back to the view model, and a pull to refresh also notifies the host
 * when it implements MangaTopPageListener.
 */
package jp.co.obnoto.mangapark.view.manga.top

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.epoxy.EpoxyRecyclerView
import dagger.android.support.DaggerFragment
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.core.domain.usecase.RegisterDeviceUseCase
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.tracking.usecase.TrackScrollPositionUseCase
import jp.co.obnoto.mangapark.ui.top.TopHostDelegate
import jp.co.obnoto.mangapark.ui.top.manga.MangaTopController
import jp.co.obnoto.mangapark.ui.top.manga.MangaTopViewModel
import jp.co.obnoto.mangapark.util.reward.tapjoy.TapjoyRewardWallManager
import jp.co.obnoto.mangapark.view.common.LoadingState

/**
 * The manga top page, the shell's landing tab: the boot answer's sections (MangaTopViewModel,
 * MangaTopController), pull to refresh, and an error with retry. Its view model sends navigation
 * to the shell through the shell's TopHostDelegate.
 */
class LegacyMangaTopFragment : DaggerFragment(), LegacyMangaTopContract.View {

    /** What the page asks of its host, the top shell. */
    interface MangaTopPageListener {
        /** The user pulled to refresh the page. */
        fun onRefreshRequested()

        /** The page wants its contents (the read log) shown. */
        fun onContentsRequested()

        /** The user asked to retry after an error. */
        fun onRetryRequested()
    }

    @Inject
    lateinit var deviceRepository: DeviceRepository

    @Inject
    lateinit var rewardWallManager: TapjoyRewardWallManager

    /**
     * ViewModelProvider keeps one instance per fragment, so the factory runs only the first time.
     * Later views, including those after a configuration change, get the same view model and its
     * data.
     */
    private val viewModel: MangaTopViewModel by lazy {
        val delegate = TopHostDelegate.of(requireActivity())
        val factory = viewModelFactory {
            initializer {
                MangaTopViewModel(delegate, RegisterDeviceUseCase(deviceRepository), TrackScrollPositionUseCase(), rewardWallManager)
            }
        }
        ViewModelProvider(this, factory)[MangaTopViewModel::class.java]
    }

    private val controller by lazy { MangaTopController(viewModel) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_manga_top, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.manga_top_refresh)
        val errorView = view.findViewById<View>(R.id.manga_top_error)
        view.findViewById<EpoxyRecyclerView>(R.id.manga_top_list).apply {
            setController(controller)
            // Where the list comes to rest: its first visible row and that row's top.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Only a LinearLayoutManager can report positions here; any other layout is
                    // ignored.
                    val layout = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    // Fires only when scrolling stops, so one resting point is tracked per
                    // gesture.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                    val position = layout.findFirstVisibleItemPosition()
                    // The offset falls back to 0 when the row's view is not laid out.
                    viewModel.trackScrollPosition(position, layout.findViewByPosition(position)?.top ?: 0)
                }
            })
        }
        refresh.setOnRefreshListener {
            // A pull passes true, unlike the retry button's plain refresh().
            viewModel.refresh(true)
            (activity as? MangaTopPageListener)?.onRefreshRequested()
        }
        view.findViewById<View>(R.id.manga_top_retry).setOnClickListener { viewModel.refresh() }

        viewModel.header.observe(viewLifecycleOwner) { controller.setData(it) }
        // The spinner shows only in the LoadingStarted state and stops in every other state.
        viewModel.state.observe(viewLifecycleOwner) { refresh.isRefreshing = it == LoadingState.LoadingStarted }
        viewModel.error.observe(viewLifecycleOwner) { error ->
            errorView.isVisible = error != null
            view.findViewById<TextView>(R.id.manga_top_error_message).text = error?.title
        }
        // Loads only when the view model has no header yet. A recreated view reuses the data it
        // already holds instead of fetching again.
        if (viewModel.header.value == null) viewModel.refresh()
    }

    /** The big carousels scroll only while the shell's window has focus. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Skipped while the page has no view, since the shell can report focus changes at any
        // time.
        if (view != null) controller.setAutoScroll(hasFocus)
    }

    companion object {
        fun newInstance() = LegacyMangaTopFragment()
    }
}
