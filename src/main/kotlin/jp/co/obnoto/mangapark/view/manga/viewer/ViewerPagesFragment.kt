/*
 * Holds the page logic shared by both viewers; subclasses pick only the layout manager and the
 * snapping. onViewCreated wires up the scroll listener, menu buttons and seek bar to the
 * activity-scoped MangaViewerViewModel. It then draws from the ViewModel's current data and
 * cursor, and observes the cursor and the event stream. show swaps in the controller for the
 * data's kind, feeds it the pages for one orientation and scrolls. showPageCount keeps the label
 * and seek bar in step with pageCursorLive.
 */
package jp.co.obnoto.mangapark.view.manga.viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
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
 * hides (close, comments, page count, the title's chapters, orientation; a tap on the page count
 * shows the seek bar over the pages). Each kind's pages and end page are built by its page
 * controller: chapter, comic volume, magazine issue, lab chapter. A drag past the end page leaves
 * the chapter.
 */
abstract class ViewerPagesFragment : Fragment(R.layout.fragment_viewer_pages) {

    // The Activity makes the ViewModel (with its injected factory) in onCreate, before any page is shown.
    private val viewModel by activityViewModels<MangaViewerViewModel>()

    /**
     * Set first thing in onViewCreated; nothing may read them before that.
     */
    private lateinit var pages: RecyclerView
    private lateinit var menu: View
    private lateinit var seek: SeekBar
    /**
     * The last count shown. showPageCount falls back to it when the cursor moves without a new
     * count.
     */
    private var pageCount = 0
    /**
     * Set when a drag starts with the list already at its end. Any movement clears it, and it is
     * reset once the scroll settles.
     */
    private var leaving = false
    private var isLandscape = false
    /**
     * The controller together with the data it was built from. pageController compares that data
     * by identity to decide whether to reuse the controller.
     */
    private var controller: TypedEpoxyController<List<ComicPageItem>>? = null
    private var controllerData: ViewerViewData? = null

    abstract fun createLayoutManager(context: Context): RecyclerView.LayoutManager

    abstract fun attachSnap(pages: RecyclerView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pages = view.findViewById(R.id.pages)
        menu = view.findViewById(R.id.viewer_menu)
        seek = view.findViewById(R.id.viewer_seek)
        // Subclass hooks: the layout manager is set first, then snapping is attached to the same
        // list.
        pages.layoutManager = createLayoutManager(view.context)
        attachSnap(pages)
        pages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A drag from the end page that moves nothing goes past it: the slot for leaving the chapter.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) leaving = !recyclerView.canScrollVertically(1) && !recyclerView.canScrollHorizontally(-1)
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // A leave reports itemCount, which is one past the last index (for example 12 when
                // the pages are 0 to 11), a position that no page has.
                if (leaving) viewModel.onPageScrolled(recyclerView.adapter?.itemCount ?: 0) else reportPage()
                // Reset after every settle, so each drag is judged on its own.
                leaving = false
            }

            // A jump (scrollToPosition) scrolls without a drag: the page is reported at once.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any real movement means the drag went somewhere, so it does not count as a
                // leave.
                if (dx != 0 || dy != 0) leaving = false
                // Drags and flings are never idle during onScrolled, so they report through
                // onScrollStateChanged instead.
                if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) reportPage()
            }
        })
        view.findViewById<View>(R.id.viewer_close).setOnClickListener { viewModel.onCloseButtonClick() }
        view.findViewById<View>(R.id.viewer_orientation).setOnClickListener { viewModel.toggleOrientation() }
        view.findViewById<View>(R.id.viewer_comments).setOnClickListener { viewModel.showComments() }
        view.findViewById<View>(R.id.viewer_chapter_list).setOnClickListener { viewModel.onChapterListClick() }
        view.findViewById<View>(R.id.viewer_page_count).setOnClickListener { viewModel.onPageJumpClick() }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user changes report, so the progress that showPageCount sets does not feed
                // back into the ViewModel.
                if (fromUser) viewModel.onPageSeek(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        })

        // Reads the current values directly, so a recreated fragment draws the pages that are
        // already loaded without waiting for a new event.
        viewModel.viewDataLiveData.value?.let { show(it, viewModel.landscapeLive.value == true) }
        // Repeats the scroll that show made, and still applies when no data has loaded yet.
        viewModel.pageCursorLive.value?.let { pages.scrollToPosition(it) }
        // PageCount comes before the cursor moves: the count is shown again once the cursor has moved.
        viewModel.pageCursorLive.observe(viewLifecycleOwner) { showPageCount() }
        // Only the cases listed below act; every other event goes to else and does nothing here.
        viewModel.event.observe(viewLifecycleOwner) { event ->
            when (event) {
                is MangaViewerEvent.Portrait -> viewModel.viewDataLiveData.value?.let { show(it, false, event.page) }
                is MangaViewerEvent.Landscape -> viewModel.viewDataLiveData.value?.let { show(it, true, event.page) }
                is MangaViewerEvent.PageSelected -> pages.smoothScrollToPosition(event.index)
                is MangaViewerEvent.PageCount -> showPageCount(event.count)
                is MangaViewerEvent.PageJump -> seek.visibility = if (seek.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                is MangaViewerEvent.ShowMenu -> menu.visibility = View.VISIBLE
                is MangaViewerEvent.HideMenu -> menu.visibility = View.GONE
                is MangaViewerEvent.VoteDone -> when (val pageController = controller) {
                    is ChapterViewerController -> pageController.increaseVoteCount()
                    is LabViewerController -> pageController.increaseVoteCount()
                    else -> Unit
                }
                is MangaViewerEvent.BookmarkAdded -> showBookmarked(true)
                is MangaViewerEvent.BookmarkChanged -> showBookmarked(false)
                is MangaViewerEvent.Empty -> viewModel.onSwipeClose()
                is MangaViewerEvent.Share1 -> share(event.text)
                is MangaViewerEvent.Share2 -> share(event.text)
                is MangaViewerEvent.Share3 -> share(event.text)
                is MangaViewerEvent.Share4 -> share(event.text)
                is MangaViewerEvent.Share5 -> share(event.text)
                else -> Unit
            }
        }
    }

    /**
     * page defaults to the cursor, or 0 when there is none. The adapter is replaced only when the
     * controller changes, so an orientation switch on the same data keeps the adapter and only
     * swaps its items.
     */
    private fun show(data: ViewerViewData, landscape: Boolean, page: Int = viewModel.pageCursorLive.value ?: 0) {
        isLandscape = landscape
        val items = if (landscape) data.landscapePages else data.portraitPages
        val pageController = pageController(data)
        if (pages.adapter !== pageController.adapter) pages.adapter = pageController.adapter
        pageController.setData(items)
        pages.scrollToPosition(page)
        // The count follows the list shown, because the portrait and landscape lists may differ in
        // length.
        showPageCount(items.size)
    }

    private fun showPageCount(count: Int = pageCount) {
        pageCount = count
        val cursor = viewModel.pageCursorLive.value ?: 0
        // The zero-based cursor is shown one-based, so cursor 0 with 20 pages reads as page 1 of
        // 20.
        menu.findViewById<TextView>(R.id.viewer_page_count).text = getString(R.string.viewer_page_count, cursor + 1, count)
        // The seek range runs from 0 to count − 1, one step for each page index.
        seek.max = count - 1
        seek.progress = cursor
    }

    /** The end page's bookmark button shows the state the server answered. */
    private fun showBookmarked(isBookmarked: Boolean) = when (val pageController = controller) {
        is ChapterViewerController -> pageController.setBookmarked(isBookmarked)
        is LabViewerController -> pageController.setBookmarked(isBookmarked)
        else -> Unit
    }

    /**
     * The chooser gets a null title.
     */
    private fun share(text: String) = startActivity(
        Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
    )

    /** The page controller of the data's kind, kept while the data stays the same. */
    private fun pageController(data: ViewerViewData): TypedEpoxyController<List<ComicPageItem>> =
        controller?.takeIf { controllerData === data } ?: when (data) {
            is ViewerViewData.Manga -> ChapterViewerController(viewModel, data, requireContext())
            is ViewerViewData.Comic -> ComicViewerController(viewModel, data)
            is ViewerViewData.Magazine -> MagazineViewerController(viewModel, data)
            is ViewerViewData.Lab -> LabViewerController(viewModel, data, requireContext())
        }.also { controller = it; controllerData = data }

    /**
     * Takes the first fully visible item, or the first partly visible one when no page fits whole,
     * such as a tall page in the vertical list. It reports only a real position that differs from
     * the cursor, so repeated callbacks on the same page make no call.
     */
    private fun reportPage() {
        // Returns without reporting when the layout manager is not a LinearLayoutManager.
        val manager = pages.layoutManager as? LinearLayoutManager ?: return
        val position = manager.findFirstCompletelyVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }
            ?: manager.findFirstVisibleItemPosition()
        if (position != RecyclerView.NO_POSITION && position != viewModel.pageCursorLive.value) viewModel.onPageScrolled(position)
    }
}
