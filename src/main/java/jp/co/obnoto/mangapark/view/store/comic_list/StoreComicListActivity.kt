/*
 * Screen that shows a store list for one store tag, either titles or chapters, chosen by what the
 * presenter sends back. onCreate takes the tag, tag id, title id and genre from saved state or
 * from the launching intent, checks them and passes them to presenter.load. The presenter answers
 * through the StoreComicListView callbacks, which set the toolbar title and fill the recycler, and
 * later through updateVolumes and the purchase, billing and viewer callbacks. Taps in the adapters
 * go back to the presenter or open detail screens. A successful return from the viewer and a retry
 * in an error dialog both call presenter.onRefresh.
 */
package jp.co.obnoto.mangapark.view.store.comic_list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.log.Logger
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.StoreComicListBinding
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.view.ListSectionKind
import jp.co.obnoto.mangapark.data.model.view.TitleListViewData
import jp.co.obnoto.mangapark.feature.comic.purchase.help.ComicPurchaseHelpDialogFragment
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.ActivityBindings
import jp.co.obnoto.mangapark.util.ui.ToolbarHelper
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import jp.co.obnoto.mangapark.view.common.CommonDialogs
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import kotlinx.android.synthetic.main.legacy_activity_store_comic_list.*
import net.api.ApiException

/**
 * The four fields below are the request parameters; they are written once in onCreate and saved
 * again in onSaveInstanceState.
 */
class StoreComicListActivity : BaseActivity(), StoreComicListView, CommonDialogs.ConfirmDialogListener, CommonDialog.CommonDialogListener {

    @Inject
    lateinit var presenter: StoreComicListPresenter
    /**
     * Stays 0 for COMPONENT_TITLES and SAME_AUTHOR_TITLES, because onCreate reads the intent's
     * tagId only for other tags.
     */
    private var tagId: Int = 0
    private var titleId: Int = 0
    /**
     * Resolved through ActivityBindings against the legacy layout; the recycler and toolbar are
     * reached through it.
     */
    private val binding: StoreComicListBinding by ActivityBindings.bind(this, R.layout.legacy_activity_store_comic_list)
    /**
     * Holds UNRECOGNIZED and NONE until onCreate fills in the real values.
     */
    private var storeTag: ListSectionKind.StoreTag = ListSectionKind.StoreTag.UNRECOGNIZED
    private var titleGenre: TitleGenre = TitleGenre.NONE

    // 画面遷移用のIntentを生成する
    companion object IntentFactory {
        /**
         * The tag's id goes under the "chapterId" key, and titleId is fixed at 0 so the title
         * check in onCreate passes. The genre is written as its enum name, which onCreate reads
         * back with valueOf.
         */
        fun createTagIntent(context: Context, storeTag: ListSectionKind.StoreTag, tagId: Int, titleGenre: TitleGenre): Intent {
            return Intent(context, StoreComicListActivity::class.java).apply {
                this.putExtra("chapterId", storeTag.id)
                this.putExtra("tagId", tagId)
                this.putExtra("titleId", 0)
                this.putExtra("titleGenre", titleGenre.toString())
            }
        }

        /**
         * No tagId extra is written, so onCreate reads -1 and stops for any tag other than
         * COMPONENT_TITLES or SAME_AUTHOR_TITLES.
         */
        fun createTitleIntent(context: Context, storeTag: ListSectionKind.StoreTag, titleId: Int, titleGenre: TitleGenre): Intent {
            return Intent(context, StoreComicListActivity::class.java).apply {
                this.putExtra("chapterId", storeTag.id)
                this.putExtra("titleId", titleId)
                this.putExtra("titleGenre", titleGenre.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter is injected before super.onCreate, so it is set before any later step in
        // this method uses it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent, so a recreated screen reuses the values written in
        // onSaveInstanceState.
        if(savedInstanceState != null) {
            // 保存済みの状態から復元する
            storeTag = ListSectionKind.StoreTag.fromId(savedInstanceState.getInt("chapterId")) ?: return
            tagId = savedInstanceState.getInt("tagId")
            titleId = savedInstanceState.getInt("titleId")

            ((savedInstanceState.getString("titleGenre"))?.let { TitleGenre.valueOf(it) })?.let { titleGenre = it }
        } else {
            // -1 marks a missing extra, since getIntExtra returns its default when the key is
            // absent.
            val id = intent.getIntExtra("chapterId", -1)
            if (id == -1) {
                // Each failed check shows a message and returns, so presenter.load is never
                // reached.
                showErrorMessage(getString(
                    R.string.illegal_tag_id))
                return
            }

            storeTag = ListSectionKind.StoreTag.fromId(id) ?: return

            // Only COMPONENT_TITLES and SAME_AUTHOR_TITLES skip the tag id; for example,
            // createTagIntent with tagId 5 and another tag leaves tagId as 5.
            when(storeTag)
            {
                ListSectionKind.StoreTag.COMPONENT_TITLES, ListSectionKind.StoreTag.SAME_AUTHOR_TITLES -> {
                }
                else -> {
                    val idTag = intent.getIntExtra("tagId", -1)
                    if (idTag == -1) {
                        showErrorMessage("不正なマンガParkタグのIDです")
                        return
                    }
                    tagId = idTag
                }
            }
            // createTagIntent sends 0, which passes here; only an absent extra yields -1.
            val idTitle = intent.getIntExtra("titleId", -1)
            if (idTitle == -1) {
                showErrorMessage(getString(R.string.illegal_title_id))
                return
            }
            titleId = idTitle

            val strGenre = intent.getStringExtra("titleGenre")
            if (strGenre.isEmpty()) {
                showErrorMessage(getString(R.string.illegal_title_genre_id))
                return
            }
            // The string must match an enum name exactly as toString wrote it in the factory.
            titleGenre = TitleGenre.valueOf(strGenre)
        }

        // Runs only after every check passed; results come back through the show callbacks below.
        presenter.load(storeTag, tagId, titleId, titleGenre)
    }

    /**
     * The keys match the ones onCreate reads. Values stored with putSerializable are boxed
     * Integers, so getInt reads them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("chapterId", storeTag.id)
        outState.putSerializable("tagId", tagId)
        outState.putSerializable("titleId", titleId)
        outState.putSerializable("titleGenre", titleGenre.toString())
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    override fun setLoading(loading: Boolean) {
        if (loading) showLoading() else hideLoading()
    }

    override fun showError(e: ApiException) {
        // Uses an empty Bundle; the error dialog's outcome comes back through onDialogSucceeded or
        // onDialogCancelled.
        ApiErrorHandler(this, Bundle()).handle(e)
    }

    /**
     * Each call adds one more divider decoration and replaces the layout manager and adapter.
     */
    override fun showViewData(viewData: TitleListViewData) {
        setToolbarTitle(viewData.header.getTitle(), ContextCompat.getColor(this, R.color.colorPrimary))

        val adapter = createTitleAdapter(viewData.titles)
        binding.recycler.addItemDecoration(
            DividerItemDecoration(this, LinearLayoutManager(this).orientation)
        )
        binding.recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recycler.adapter = adapter
    }

    /**
     * Same setup as showViewData, plus the purchase help dialog when showHelp is set.
     */
    override fun showTitleList(response: ListSectionKind.Result.Titles) {
        setToolbarTitle(response.header.getTitle(), ContextCompat.getColor(this, R.color.colorPrimary))

        val adapter = createTitleAdapter(response.titles)
        binding.recycler.addItemDecoration(
                DividerItemDecoration(this, LinearLayoutManager(this).orientation)
        )
        binding.recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recycler.adapter = adapter

        if (response.showHelp) {
            showPurchaseHelpDialog()
        }
    }

    override fun showStoreComicList(response: ListSectionKind.Result.Comics) {
        // MAGAZINE and UPDATED get fixed titles; every other tag uses the header's title.
        when (storeTag)
        {
            ListSectionKind.StoreTag.MAGAZINE -> {
                setToolbarTitle("新着雑誌", ContextCompat.getColor(this, R.color.colorPrimary))
            }
            ListSectionKind.StoreTag.UPDATED -> {
                setToolbarTitle("新着コミック", ContextCompat.getColor(this, R.color.colorPrimary))
            }
            else -> {
                setToolbarTitle(response.header.getTitle(), ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }

        val adapter = createChapterAdapter(response.header, response.chapters)
        binding.recycler.addItemDecoration(
            DividerItemDecoration(this, LinearLayoutManager(this).orientation)
        )
        binding.recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recycler.adapter = adapter

        if (response.showHelp) {
            showPurchaseHelpDialog()
        }
    }

    override fun updateVolumes(volumes: List<Chapter>) {
        // Expects the chapter adapter set by showStoreComicList; the cast throws if the recycler
        // holds another adapter.
        val adapter = recycler.adapter as StoreComicChapterListAdapter
        adapter.updateChapters(volumes)
        // Redraws the whole list after the chapters are swapped.
        adapter.notifyDataSetChanged()
    }

    override fun showCoinConsumeDialog(volume: Chapter, item: BillingItem?, coin: Coin) {
        // Opens the confirm dialog with this screen's genre and the optional billing item; null
        // fills the third slot.
        CommonDialogs.PurchaseDialog.newInstance(volume, coin, null, titleGenre, item).show(supportFragmentManager, "coinConsumeConfirmDialog")
    }

    override fun showPurchaseHelp() {
        showPurchaseHelpDialog()
    }

    override fun openBilling() {
        startActivity(BillingActivity.createIntent(this))
    }

    /**
     * Request code 100 matches the check in onActivityResult, which refreshes the list.
     */
    override fun openViewer(chapterId: Int, isPreview: Boolean, isLocked: Boolean) {
        val viewerRequest = MangaViewerRequest.create(chapterId, isPreview, isLocked, false, titleGenre)
        startActivityForResult(MangaViewerActivity.createIntent(this, viewerRequest), 100)
    }

    override fun onClickPurchase(chapterId: Int) {
        Logger.debug("onClickPurchase")
        presenter.purchase(chapterId)
    }

    override fun onItemSelected(volumeIssueId: Int) {
    }

    override fun onConfirm() {
    }

    override fun onDismiss() {
    }

   override fun showMessage(message: String) {
        showErrorMessage(message)
    }

    private fun setToolbarTitle(title: String, color: Int) {
        ToolbarHelper.setTitle(binding.toolbar, title, color, this)
    }

    private fun showPurchaseHelpDialog() {
        // Skipped when isDialogShowable returns false.
        if(isDialogShowable()) {
            ComicPurchaseHelpDialogFragment.newInstance().show(supportFragmentManager, "ComicPurchaseHelpDialogFragment")
        }
    }

    private fun createTitleAdapter(titles: List<TitleIndex>): TitleListAdapter {
        return TitleListAdapter(this, titles, object: TitleListAdapter.Listener {
            override fun onTitleClick(titleId: Int) {
                // Opens the volume list for the tapped title.
                val intent = VolumeListActivity.createIntent(this@StoreComicListActivity, titleId)
                startActivity(intent)
            }
        })
    }

    /**
     * Read, purchase and trial taps go to the presenter; a detail tap opens an activity directly.
     */
    private fun createChapterAdapter(tag: ListSectionKind.StoreTag, list: List<Chapter>): StoreComicChapterListAdapter {
        return StoreComicChapterListAdapter(this, tag, list, object: StoreComicChapterListAdapter.Listener {
            override fun onChapterClick(chapter: Chapter) {
                presenter.readChapter(chapter)
            }

            override fun onPurchaseClick(chapter: Chapter) {
                presenter.purchaseChapter(chapter.id)
            }

            override fun onTrialClick(chapter: Chapter) {
                Logger.debug("onClickTrial")
                presenter.requestTrial(chapter.id)
            }

            override fun onDetailClick(chapterId: Int) {
                // COMIC opens volume detail and MAGAZINE opens issue detail; other genres such as
                // NONE do nothing.
                when (titleGenre) {
                    TitleGenre.COMIC -> {
                        val intent = VolumeDetailActivity.createIntent(this@StoreComicListActivity, chapterId)
                        startActivity(intent)
                    }
                    TitleGenre.MAGAZINE -> {
                        val intent = IssueDetailActivity.createIntent(this@StoreComicListActivity, chapterId)
                        startActivity(intent)
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Both a null intent and a non-OK result end here, so a refresh needs the viewer to return
        // RESULT_OK with data.
        if (intent == null) return
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 100) { // ビューアから戻った場合
            presenter.onRefresh()
        }
    }

    /**
     * A cancelled error dialog only logs.
     */
    private object DialogCancelHandler : ApiErrorHandler.CancelListener {
        override fun onCancel() {
            Logger.debug("onCancel")
        }
    }

    override fun onDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle) {
        Logger.debug("onMyDialogSucceeded")
        // Retry reloads through the presenter, and close finishes the screen.
        ApiErrorHandler.handleDialogResult(requestCode, resultCode, object: ApiErrorHandler.DialogCallback {
            override fun onRetry() {
                Logger.debug("onRetry")
                presenter.onRefresh()
            }

            override fun onClose() {
                Logger.debug("onClose")
                finish()
            }
        })
    }

    override fun onDialogCancelled(requestCode: Int, params: Bundle) {
        Logger.debug("onMyDialogCancelled")
        // Cancellations are passed on with DialogCancelHandler, whose onCancel only logs.
        ApiErrorHandler.handleDialogCancel(requestCode, DialogCancelHandler)
    }
}
