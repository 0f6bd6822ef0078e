package jp.co.obnoto.mangapark.view.manga.viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.ChapterViewerController
import jp.co.obnoto.mangapark.view.manga.viewer.comic.ComicViewerController
import jp.co.obnoto.mangapark.view.manga.viewer.lab.LabViewerController
import jp.co.obnoto.mangapark.view.manga.viewer.magazine.MagazineViewerController

/**
 * The viewer's pages (MangaViewerActivity's HorizontalViewerFragment and VerticalViewerFragment):
 * the chapter's images, then its end page, with a menu over them that the ViewModel shows and
 * hides. Each kind's pages and end page are built by its page controller: chapter, comic volume,
 * magazine issue, lab chapter.
 */
abstract class ViewerPagesFragment : Fragment(R.layout.fragment_viewer_pages) {

    // The Activity makes the ViewModel (with its injected factory) in onCreate, before any page is shown.
    private val viewModel by activityViewModels<MangaViewerViewModel>()

    private lateinit var pages: RecyclerView
    private lateinit var menu: View
    private var isLandscape = false
    private var controller: TypedEpoxyController<List<ComicPageItem>>? = null
    private var controllerData: ViewerViewData? = null

    abstract fun createLayoutManager(context: Context): RecyclerView.LayoutManager

    abstract fun attachSnap(pages: RecyclerView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pages = view.findViewById(R.id.pages)
        menu = view.findViewById(R.id.viewer_menu)
        pages.layoutManager = createLayoutManager(view.context)
        attachSnap(pages)
        pages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) reportPage()
            }

            // A jump (scrollToPosition) scrolls without a drag: the page is reported at once.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) reportPage()
            }
        })
        view.findViewById<View>(R.id.viewer_close).setOnClickListener { viewModel.onCloseButtonClick() }
        view.findViewById<View>(R.id.viewer_orientation).setOnClickListener { viewModel.toggleOrientation() }

        viewModel.viewDataLiveData.value?.let { show(it, viewModel.landscapeLive.value == true) }
        viewModel.pageCursorLive.value?.let { pages.scrollToPosition(it) }
        viewModel.event.observe(viewLifecycleOwner) { event ->
            when (event) {
                is MangaViewerEvent.Portrait -> viewModel.viewDataLiveData.value?.let { show(it, false, event.page) }
                is MangaViewerEvent.Landscape -> viewModel.viewDataLiveData.value?.let { show(it, true, event.page) }
                is MangaViewerEvent.PageSelected -> pages.smoothScrollToPosition(event.index)
                is MangaViewerEvent.PageCount -> menu.findViewById<TextView>(R.id.viewer_page_count).text =
                    getString(R.string.viewer_page_count, (viewModel.pageCursorLive.value ?: 0) + 1, event.count)
                is MangaViewerEvent.ShowMenu -> menu.visibility = View.VISIBLE
                is MangaViewerEvent.HideMenu -> menu.visibility = View.GONE
                is MangaViewerEvent.VoteDone -> when (val pageController = controller) {
                    is ChapterViewerController -> pageController.increaseVoteCount()
                    is LabViewerController -> pageController.increaseVoteCount()
                    else -> Unit
                }
                is MangaViewerEvent.Share1 -> startActivity(
                    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, event.text), null)
                )
                else -> Unit
            }
        }
    }

    private fun show(data: ViewerViewData, landscape: Boolean, page: Int = viewModel.pageCursorLive.value ?: 0) {
        isLandscape = landscape
        val items = if (landscape) data.landscapePages else data.portraitPages
        val pageController = pageController(data)
        if (pages.adapter !== pageController.adapter) pages.adapter = pageController.adapter
        pageController.setData(items)
        pages.scrollToPosition(page)
    }

    /** The page controller of the data's kind, kept while the data stays the same. */
    private fun pageController(data: ViewerViewData): TypedEpoxyController<List<ComicPageItem>> =
        controller?.takeIf { controllerData === data } ?: when (data) {
            is ViewerViewData.Manga -> ChapterViewerController(viewModel, data, requireContext())
            is ViewerViewData.Comic -> ComicViewerController(viewModel, data)
            is ViewerViewData.Magazine -> MagazineViewerController(viewModel, data)
            is ViewerViewData.Lab -> LabViewerController(viewModel, data, requireContext())
        }.also { controller = it; controllerData = data }

    private fun reportPage() {
        val manager = pages.layoutManager as? LinearLayoutManager ?: return
        val position = manager.findFirstCompletelyVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }
            ?: manager.findFirstVisibleItemPosition()
        if (position != RecyclerView.NO_POSITION && position != viewModel.pageCursorLive.value) viewModel.onPageScrolled(position)
    }
}
