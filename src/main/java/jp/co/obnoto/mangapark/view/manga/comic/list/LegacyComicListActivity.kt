/*
 * Shows the chapter list for the title named by the intent extras "titleId" and "titleGenre".
 * onCreate injects the presenter, registers it for lifecycle events when it is a
 * LifecycleObserver, and asks it to load. The presenter then calls back to colour the screen, bind
 * the list and show dialogs. Coming back to the activity after it was stopped triggers a reload,
 * and results from the viewer and detail screens are handled in onActivityResult. Error dialogs go
 * through ApiErrorHandler, and their retry repeats the first load.
 */
package jp.co.obnoto.mangapark.view.manga.comic.list

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.android.AndroidInjection
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ComicListLegacyBinding
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.manga.comic.ComicListResponse
import jp.co.obnoto.mangapark.dialog.manga.comic.ComicPurchaseHelpDialogFragment
import jp.co.obnoto.mangapark.domain.util.toColor
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.ColorUtil
import jp.co.obnoto.mangapark.util.extension.applyTitle
import jp.co.obnoto.mangapark.util.extension.contentViewBinding
import jp.co.obnoto.mangapark.util.extension.show
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialogs
import jp.co.obnoto.mangapark.view.common.CommonDialog
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import timber.log.Timber

class LegacyComicListActivity : BaseActivity(),
        ComicListView, CommonDialogs.ConfirmDialogListener,
        CommonDialog.CommonDialogListener {

    /**
     * Set by AndroidInjection in onCreate; it must not be used before then.
     */
    @Inject
    lateinit var presenter: ComicListPresenterApi

    /**
     * -1 marks a missing extra.
     */
    private var titleId: Int = 0
    private val binding: ComicListLegacyBinding by contentViewBinding<ComicListLegacyBinding>(R.layout.activity_comic_list_legacy)
    /**
     * Stays NONE until onCreate reads the extra. openViewer, openDetail and the reload all depend
     * on it.
     */
    private var titleGenre: TitleGenre = TitleGenre.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injecting before super.onCreate makes the presenter available for the rest of onCreate.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        (presenter as? LifecycleObserver)?.let { lifecycle.addObserver(it) }
        titleId = intent.getIntExtra("titleId", -1)
        // With no id, a toast is shown and the activity stays open with nothing loaded. titleGenre
        // is still NONE, so a later onRestart reload does nothing.
        if (titleId == -1) {
            showToast(getString(R.string.illegal_title_id))
            return
        }
        // !! throws if the extra is absent, and valueOf throws if the string matches no TitleGenre
        // constant.
        titleGenre = TitleGenre.valueOf(intent.getStringExtra("titleGenre")!!)
        ViewCompat.setNestedScrollingEnabled(binding.comicListRecycler, false)

        presenter.onTitleSelected(titleId, titleGenre)
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the activity returns after being stopped, for example from the viewer. The
        // reload uses the title id held by the presenter and goes through updateList.
        presenter.reloadTitle(titleGenre)
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    override fun showError(e: StatusRuntimeException) {
        val bundle = Bundle()
        ApiErrorHandler(this, bundle).handle(e)
    }

    override fun showMessage(message: String) {
        showToast(message)
    }

    /**
     * The text colour drives both the status bar and the toolbar, while the background colour
     * fills the recycler. The list is then bound, and the help dialog is shown only when the
     * response asks for it.
     */
    override fun onTitleInfoLoaded(response: ComicListResponse) {
        val mainColor = response.colors.text.toColor()
        val bg = response.colors.background.toColor()
        binding.comicListRecycler.setBackgroundColor(bg)
        setStatusBarColor(mainColor)
        setToolbarTitle(response.title, mainColor)
        bindComicList(response)
        if (response.showPurchaseHelp) {
            showPurchaseHelpIfNeeded()
        }
    }

    /**
     * Expects bindComicList to have set a ComicListAdapter already; the cast throws if the adapter
     * is null or of another type. notifyDataSetChanged redraws every row.
     */
    override fun updateList(response: ComicListResponse) {
        val adapter: RecyclerView.Adapter<*>? = binding.comicListRecycler.adapter
        val comicListAdapter = adapter as ComicListAdapter
        comicListAdapter.updateResponse(response)
        comicListAdapter.notifyDataSetChanged()
    }

    /**
     * Unlike showPurchaseHelpIfNeeded, this shows the dialog without checking canShowDialog.
     */
    override fun showPurchaseHelpDialog() {
        ComicPurchaseHelpDialogFragment.Factory.newInstance().show(supportFragmentManager, "ComicPurchaselHelpDialogFragment")
    }

    override fun openBilling() {
        startActivity(BillingActivity.createIntent(this))
    }

    override fun onClickPurchase(chapterId: Int) {
        Timber.d("onClickPurchase")
        presenter.onPurchase(chapterId)
    }

    override fun onClickRead(chapterId: Int) {

    }

    override fun onBillingDismissed() {

    }

    override fun onClickCancel() {

    }

    override fun onDialogCancelled(requestCode: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        ApiErrorHandler.handleCancel(requestCode, CancelListener)
    }

    override fun onDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle) {
        Timber.d("onMyDialogSucceeded")
        // Retry repeats the first load with the activity's own id and genre, so the result goes
        // through onTitleInfoLoaded again. Close finishes the activity.
        ApiErrorHandler.handleSuccess(requestCode, resultCode, object : ApiErrorHandler.DialogCallback {
            override fun onRetry() {
                Timber.d("onRetry")
                presenter.onTitleSelected(titleId, titleGenre)
            }

            override fun onClose() {
                Timber.d("onClose")
                finish()
            }
        })
    }

    private fun setStatusBarColor(mainColor: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // foreground_status_bar is composited on top of the title colour, so that resource's
            // alpha decides how much of the title colour shows through.
            val statusBarColor = ColorUtils.compositeColors(
                    ContextCompat.getColor(this, R.color.foreground_status_bar), mainColor)
            window.statusBarColor = statusBarColor
        }
    }

    private fun setToolbarTitle(title: String, color: Int) {
        binding.comicListToolbar.applyTitle(title, color, this)
    }

    private fun showPurchaseHelpIfNeeded() {
        // The dialog is skipped whenever canShowDialog returns false.
        if (canShowDialog()) {
            ComicPurchaseHelpDialogFragment.Factory.newInstance()
                    .show(supportFragmentManager, "ComicPurchaseHelpDialogFragment")
        }
    }

    private fun bindComicList(result: ComicListResponse) {
        val bg = result.colors.background.toColor()
        binding.comicListBackground.setBackgroundColor(bg)
        val mainColor = result.colors.text.toColor()

        // The header background is built from the text colour through ColorUtil.withAlpha, not
        // from the background colour.
        val headerBg = ColorUtil.withAlpha(result.colors.text, "CC")
        showHeaderMessage(result.headerMessage, headerBg)

        // Chapter actions from the rows are forwarded to the presenter, and a thumbnail tap opens
        // the volume or issue detail.
        val adapter = ComicListAdapter(this, result, mainColor, object : ComicListAdapter.Listener {
            override fun onThumbnailClick(chapterCount: Int, thumbnail: ImageView, imgUrl: String) {
                openDetail(thumbnail, chapterCount, imgUrl)
            }

            override fun onChapterRead(chapter: Chapter) {
                presenter.onChapterRead(chapter)
            }

            override fun onChapterTrial(chapter: Chapter) {
                Timber.d("onClickTrial")
                presenter.onChapterTrial(chapter)
            }

            override fun onChapterPurchase(chapter: Chapter) {
                presenter.onChapterPurchase(chapter)
            }
        })
        // The adapter is passed under both casts, so it must implement both types; the resulting
        // decoration is added before the layout manager and the adapter are set.
        val builder = e.k.a.b.a(this)
        builder.b()
        builder.a(adapter as e.k.a.a.e_2)
        builder.a(adapter as e.k.a.a.j_2)
        val deco = builder.c()
        binding.comicListRecycler.addItemDecoration(deco)
        binding.comicListRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.comicListRecycler.adapter = adapter
    }

    private fun showHeaderMessage(headerMessage: String, headerBg: Int) {
        // An empty message leaves the header container in whatever state it was already in.
        if (headerMessage.isNotEmpty()) {
            binding.headerMessage.text = headerMessage
            binding.headerContainer.setBackgroundColor(headerBg)
            binding.headerContainer.show()
        }
    }

    override fun showCoinConsumeConfirm(chapter: Chapter, billingItem: BillingItem?, coin: Coin) {
        // billingItem may be null when no load has succeeded yet.
        CommonDialogs.newInstance(chapter, coin, null, TitleGenre.COMIC, billingItem).show(supportFragmentManager, "coinConsumeConfirmDialog")
    }

    override fun openViewer(id: Int, isChallengeApplied: Boolean, isPurchaseCompleted: Boolean) {
        // The fourth flag is always false, and the genre is the one read from the intent. Request
        // code 100 routes the result back to onActivityResult.
        val request = MangaViewerRequest.create(id, isChallengeApplied, isPurchaseCompleted, false, titleGenre)
        startActivityForResult(MangaViewerActivity.createIntent(this, request), 100)
    }

    private fun openDetail(view: ImageView, index: Int, thumbnailImgUrl: String) {
        when (titleGenre) {
            // The chapterCount reported by the adapter arrives here as index. For any genre other
            // than COMIC or MAGAZINE, nothing opens.
            TitleGenre.COMIC -> startActivityForResult(VolumeDetailActivity.createIntent(this, index), 101)
            TitleGenre.MAGAZINE -> startActivityForResult(IssueDetailActivity.createIntent(this, index), 101)
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data or extras are ignored.
        if (data != null && resultCode == Activity.RESULT_OK) {
            val extras = data.extras ?: return
            // 100: manga viewer, 101: volume or issue detail
            if (requestCode == 100) {
                // The default of -1 and any value of 0 or less skip the navigation; only a
                // positive value opens the title detail as MANGA.
                val firstChapterId = extras.getInt("recommendComicTitleId", -1)
                if (firstChapterId > 0) {
                    startActivity(LegacyMangaTitleDetailActivity.createIntent(this, firstChapterId, TitleGenre.MANGA))
                }
            } else if (requestCode == 101) {
                val eventName = extras.getString("dataKeyEventName")
                // Any other event name, or none, keeps this list open.
                if (eventName == "eventNameStartOtherTitle") {
                    finish()
                }
            }
        }
    }

    companion object

    /**
     * Cancelling an error dialog only logs and leaves the activity as it is.
     */
    private object CancelListener : ApiErrorHandler.CancelListener {
        override fun onCancel() {
            Timber.d("onCancel")
        }

    }
}
