/*
 * Shows a novel chapter one page at a time. NovelChapterViewerViewModel loads chapter content into
 * pageLiveData and sends one-shot ViewerEvents. The activity keeps the current content and page
 * index and draws them in show. turn moves between pages and asks the view model for the
 * neighbouring chapter once a step would leave the chapter. The page index and the view model's
 * request are saved to and restored from the instance state, so a recreated activity reopens the
 * same page. Paid chapters are bought here through PurchaseChapterUseCase after the coin
 * confirmation answers through the listener methods.
 */
package jp.co.obnoto.mangapark.ui.novel.chapter.viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dagger.android.support.DaggerAppCompatActivity
import io.grpc.Status
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.NovelChapterViewerRequest
import jp.co.obnoto.mangapark.ui.manga.volume.showApiError
import jp.co.obnoto.mangapark.ui.manga.volume.showCoinShortage
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.common.CommonDialogs
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import kotlinx.coroutines.launch
import novelcontent.NovelChapterContent
import usecase.PurchaseChapterUseCase
import jp.co.obnoto.mangapark.core.common.ApiResult
import javax.inject.Inject

/**
 * The novel viewer: NovelChapterViewerViewModel's chapter as text pages, paged with the previous
 * and next buttons; past the last page the next chapter opens. The last page offers a vote; share
 * offers X, Facebook, LINE or any other app. A chapter that needs coins is bought
 * after the coin confirmation (CommonDialogs) with the same purchase as on the title detail.
 */
class NovelChapterViewerActivity : DaggerAppCompatActivity(), CommonDialogs.ConfirmDialogListener {
    /**
     * DaggerAppCompatActivity injects both fields during super.onCreate, so nothing may use them
     * before that call.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var purchaseChapter: PurchaseChapterUseCase

    /**
     * The property is lazy, so the injected factory exists at first access, which comes after
     * super.onCreate.
     */
    private val viewModel by lazy { ViewModelProvider(this, viewModelFactory)[NovelChapterViewerViewModel::class.java] }
    /**
     * This stays null until the first successful load. turn, show and showError use the null case
     * to mean that nothing is displayed yet.
     */
    private var content: NovelChapterContent? = null

    /** The page shown, from 0. */
    var page = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novel_viewer)
        // The view model's request is restored before the observers attach. On a fresh start, the
        // request comes from the intent at the end of onCreate instead.
        viewModel.restoreState(savedInstanceState)
        // The page is the saved index, or 0 on a first start.
        page = savedInstanceState?.getInt(STATE_PAGE) ?: 0
        lifecycle.addObserver(viewModel)
        findViewById<Button>(R.id.novel_previous).setOnClickListener { turn(-1) }
        findViewById<Button>(R.id.novel_next).setOnClickListener { turn(1) }
        findViewById<Button>(R.id.novel_close).setOnClickListener { finish() }
        findViewById<Button>(R.id.novel_vote).setOnClickListener { viewModel.loadPageForVote() }
        findViewById<Button>(R.id.novel_share).setOnClickListener { chooseShare() }
        // A failed load shows the error with Retry wired to reloadRequest. Through showError, OK
        // then finishes the activity if no content was ever shown.
        viewModel.pageLiveData.observe(this) { result ->
            when (result) {
                is ApiResult.Success -> {
                    // The first content after a recreation keeps the restored page, and any later
                    // content starts at page 0. For example, with page 3 restored, the redelivered
                    // chapter shows its fourth page, and the next chapter opened after it shows
                    // its first page.
                    page = if (content == null) page else 0
                    content = result.data
                    show()
                }
                is ApiResult.Failure -> showError(result.error.apply { setRetry(viewModel::reloadRequest) })
            }
        }
        viewModel.eventLiveData.observe(this) { event -> event.getContentIfNotHandled()?.let(::handle) }
        // This runs only on a fresh start; after a recreation, the view model's restored request
        // is used. The intent must carry the extra, or the !! throws.
        if (savedInstanceState == null) viewModel.setRequest(intent.getParcelableExtra(EXTRA_REQUEST)!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModel.saveState(outState)
        // This is saved next to the view model's state so that onCreate can restore both together.
        outState.putInt(STATE_PAGE, page)
    }

    /**
     * turn moves within the chapter while the target index exists. A step past either end asks for
     * the adjacent chapter instead. With 5 pages, "next" on page index 4 calls openNextChapter,
     * and "previous" on index 0 calls openPreviousChapter. Before any content loads, it does
     * nothing.
     */
    private fun turn(step: Int) {
        val content = content ?: return
        when {
            page + step in content.pages.indices -> {
                page += step
                show()
            }
            step > 0 -> viewModel.openNextChapter()
            else -> viewModel.openPreviousChapter()
        }
    }

    private fun show() {
        val content = content ?: return
        findViewById<TextView>(R.id.novel_chapter_name).text = content.currentChapter.name
        // getOrNull sets null text instead of throwing when page is out of range, for example a
        // restored index beyond a shorter chapter.
        findViewById<TextView>(R.id.novel_page_text).text = content.pages.getOrNull(page)
        // The number shown is 1-based: index 0 in a 12-page chapter passes 1 and 12 to the format.
        findViewById<TextView>(R.id.novel_page_number).text = getString(R.string.novel_page_number, page + 1, content.pages.size)
        // At page 0, Previous stays visible only when a previous chapter exists, which matches the
        // fallback in turn.
        findViewById<Button>(R.id.novel_previous).isVisible = page > 0 || content.previousChapter != null
        findViewById<Button>(R.id.novel_vote).isVisible = page == content.pages.lastIndex
        findViewById<Button>(R.id.novel_next).apply {
            // On the last page this button becomes the next-chapter button, and it hides when
            // there is no next chapter.
            val last = page == content.pages.lastIndex
            isVisible = !last || content.nextChapter != null
            setText(if (last) R.string.novel_next_chapter else R.string.novel_next_page)
        }
    }

    private fun handle(event: ViewerEvent) {
        // Navigate feeds the new request back to the view model, whose pageLiveData then delivers
        // the new chapter. All four share events go to the same plain-text chooser, and Show and
        // Hide change nothing here.
        when (event) {
            is ViewerEvent.Navigate -> viewModel.setRequest(event.request)
            is ViewerEvent.ShowCoinConsume -> CommonDialogs.newInstance(event.request).show(supportFragmentManager, "dialog")
            is ViewerEvent.ShowTitleInfo -> startActivity(LegacyMangaTitleDetailActivity.createIntent(this, event.titleId, TitleGenre.NOVEL))
            is ViewerEvent.ApiErrorEvent -> showError(event.error)
            is ViewerEvent.ErrorMessage -> Toast.makeText(this, event.messageRes, Toast.LENGTH_SHORT).show()
            ViewerEvent.Reload -> viewModel.reloadRequest()
            ViewerEvent.ShowReview -> viewModel.onRewardClosed()
            ViewerEvent.Show, ViewerEvent.Hide -> Unit
            is ViewerEvent.ShareTwitter -> share(event.text)
            is ViewerEvent.ShareFacebook -> share(event.text)
            is ViewerEvent.ShareLine -> share(event.text)
            is ViewerEvent.ShareOther -> share(event.text)
        }
    }

    /** Where to share the chapter: X, Facebook, LINE or any other app. */
    private fun chooseShare() {
        // The two lists are matched by index: tapping item `which` runs the share function at the
        // same position. They must keep the same order and length, or a tap runs the wrong share
        // or goes out of range.
        val shares = listOf(viewModel::shareTwitter, viewModel::shareFacebook, viewModel::shareLine, viewModel::shareOther)
        val labels = listOf(R.string.viewer_share_twitter, R.string.viewer_share_facebook, R.string.viewer_share_line, R.string.novel_share_other)
        AlertDialog.Builder(this)
            .setItems(labels.map(::getString).toTypedArray()) { _, which -> shares[which]() }
            .show()
    }

    private fun share(text: String) =
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))

    /** The coin confirmation's answers (CommonDialogs.CoinConsumeDialog). */
    override fun onPurchase(index: Int) = buy(index)

    /**
     * This opens the coin shop when the confirmation dialog asks for it.
     */
    override fun openBilling() = startActivity(BillingActivity.createIntent(this))

    override fun showMovieReward(index: Int) = viewModel.startMovieReward(index, this)

    /**
     * The purchase runs in the activity's lifecycleScope, so it is cancelled if the activity is
     * destroyed. On success, the chapter with that id opens. A FAILED_PRECONDITION status code
     * shows the coin-shortage prompt. Any other failure shows the error with a Retry that repeats
     * the same purchase.
     */
    private fun buy(chapterId: Int) {
        lifecycleScope.launch {
            when (val result = purchaseChapter.execute(chapterId)) {
                is ApiResult.Success -> viewModel.openChapterById(chapterId)
                is ApiResult.Failure -> if (result.error.code == Status.Code.FAILED_PRECONDITION.value()) {
                    this@NovelChapterViewerActivity.showCoinShortage()
                } else {
                    showError(result.error.apply { setRetry { buy(chapterId) } })
                }
            }
        }
    }

    /**
     * OK closes the viewer only while no content has ever been shown, so a failed first load does
     * not leave an empty screen. Later failures keep the current page.
     */
    private fun showError(error: ApiError) = showApiError(error) { if (content == null) finish() }

    companion object {
        /**
         * These keys name the intent extra and the saved page, and onCreate reads both back.
         */
        private const val EXTRA_REQUEST = "request"
        private const val STATE_PAGE = "page"

        fun createIntent(context: Context, request: NovelChapterViewerRequest): Intent =
            Intent(context, NovelChapterViewerActivity::class.java).putExtra(EXTRA_REQUEST, request)
    }
}
