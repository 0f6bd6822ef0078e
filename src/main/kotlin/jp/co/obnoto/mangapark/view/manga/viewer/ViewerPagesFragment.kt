package jp.co.obnoto.mangapark.view.manga.viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.TypedEpoxyController
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.ChapterViewerController
import jp.co.obnoto.mangapark.view.manga.viewer.lab.LabViewerController

/**
 * The viewer's pages (MangaViewerActivity's HorizontalViewerFragment and VerticalViewerFragment):
 * the chapter's images, then its end page, with a menu over them that the ViewModel shows and
 * hides. A kind that has its page controller (chapter, lab) is built through it; the others through
 * [PagesAdapter] (end page: next chapter, vote, bookmark, comments, share, title detail).
 */
abstract class ViewerPagesFragment : Fragment(R.layout.fragment_viewer_pages) {

    // The Activity makes the ViewModel (with its injected factory) in onCreate, before any page is shown.
    private val viewModel by activityViewModels<MangaViewerViewModel>()

    private val adapter = PagesAdapter()
    private lateinit var pages: RecyclerView
    private lateinit var menu: View
    private var isLandscape = false
    private var voteCount = 0
    private var isBookmarked = false
    private var controller: TypedEpoxyController<List<ComicPageItem>>? = null
    private var controllerData: ViewerViewData? = null

    abstract fun createLayoutManager(context: Context): RecyclerView.LayoutManager

    abstract fun attachSnap(pages: RecyclerView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pages = view.findViewById(R.id.pages)
        menu = view.findViewById(R.id.viewer_menu)
        pages.layoutManager = createLayoutManager(view.context)
        pages.adapter = adapter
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
                is MangaViewerEvent.VoteDone -> {
                    voteCount++
                    when (val pageController = controller) {
                        is ChapterViewerController -> pageController.increaseVoteCount()
                        is LabViewerController -> pageController.increaseVoteCount()
                        else -> adapter.notifyItemChanged(adapter.itemCount - 1)
                    }
                }
                is MangaViewerEvent.BookmarkAdded -> { isBookmarked = true; adapter.notifyItemChanged(adapter.itemCount - 1) }
                is MangaViewerEvent.BookmarkChanged -> { isBookmarked = false; adapter.notifyItemChanged(adapter.itemCount - 1) }
                is MangaViewerEvent.Share1 -> startActivity(
                    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, event.text), null)
                )
                else -> Unit
            }
        }
    }

    private fun show(data: ViewerViewData, landscape: Boolean, page: Int = viewModel.pageCursorLive.value ?: 0) {
        isLandscape = landscape
        voteCount = data.totalVoteCount
        isBookmarked = data.titleIndex.bookmarking
        val items = if (landscape) data.landscapePages else data.portraitPages
        val pageController = pageController(data)
        if (pageController != null) {
            if (pages.adapter !== pageController.adapter) pages.adapter = pageController.adapter
            pageController.setData(items)
        } else {
            adapter.items = items
            adapter.notifyDataSetChanged()
        }
        pages.scrollToPosition(page)
    }

    /** The page controller of the data's kind, kept while the data stays the same. */
    private fun pageController(data: ViewerViewData): TypedEpoxyController<List<ComicPageItem>>? {
        if (controllerData !== data) {
            controllerData = data
            controller = when (data) {
                is ViewerViewData.Manga -> ChapterViewerController(viewModel, data, requireContext())
                is ViewerViewData.Lab -> LabViewerController(viewModel, data, requireContext())
                else -> null
            }
        }
        return controller
    }

    private fun reportPage() {
        val manager = pages.layoutManager as? LinearLayoutManager ?: return
        val position = manager.findFirstCompletelyVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }
            ?: manager.findFirstVisibleItemPosition()
        if (position != RecyclerView.NO_POSITION && position != viewModel.pageCursorLive.value) viewModel.onPageScrolled(position)
    }

    private inner class PagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<ComicPageItem> = emptyList()

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = when (items[position]) {
            is ComicPageItem.HorizontalPage, is ComicPageItem.PortraitVerticalPage -> R.layout.item_viewer_page
            is ComicPageItem.LandscapePage -> R.layout.item_viewer_landscape_page
            else -> R.layout.item_viewer_end_page
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            view.setOnClickListener { viewModel.toggleUi() }
            when (val item = items[position]) {
                is ComicPageItem.HorizontalPage -> load(view.findViewById(R.id.page_image), item.imageUrl)
                is ComicPageItem.PortraitVerticalPage -> load(view.findViewById(R.id.page_image), item.imageUrl)
                is ComicPageItem.LandscapePage -> {
                    load(view.findViewById(R.id.page_right), item.rightUrl)
                    load(view.findViewById(R.id.page_left), item.leftUrl)
                }
                else -> bindEndPage(view)
            }
        }

        private fun load(image: ImageView, url: String) {
            if (url.isNotEmpty()) Glide.with(image).load(url).placeholder(R.color.viewer_page_placeholder).into(image)
        }

        private fun bindEndPage(view: View) {
            val data = viewModel.viewDataLiveData.value ?: return
            view.findViewById<TextView>(R.id.end_title).text = data.titleIndex.name
            view.findViewById<Button>(R.id.end_next).apply {
                visibility = if (data.nextChapter != null) View.VISIBLE else View.GONE
                text = getString(R.string.viewer_next_chapter, data.nextChapter?.name.orEmpty())
                setOnClickListener { viewModel.openNextChapter() }
            }
            view.findViewById<Button>(R.id.end_vote).apply {
                text = getString(R.string.viewer_vote, voteCount)
                setOnClickListener { data.currentChapter?.let { viewModel.onVoteRequested(it.id) } }
            }
            view.findViewById<Button>(R.id.end_bookmark).apply {
                setText(if (isBookmarked) R.string.viewer_bookmark_remove else R.string.viewer_bookmark_add)
                setOnClickListener { viewModel.addBookmarkRequest(data.titleIndex.id, isBookmarked) }
            }
            view.findViewById<View>(R.id.end_comments).setOnClickListener { viewModel.showComments() }
            view.findViewById<View>(R.id.end_share).setOnClickListener { viewModel.shareToFirstSns() }
            view.findViewById<View>(R.id.end_title_detail).setOnClickListener { viewModel.showTitleDetail() }
        }
    }
}
