/*
 * Screen that lists the purchased chapters of one title. It reads the title id and name from its
 * launch intent, binds an Epoxy controller to the RecyclerView and asks the injected presenter to
 * load. The presenter calls back through the VolumeIssueListView methods to show data, progress or
 * errors, or to open a viewer. Errors appear in a ParkDialog that carries the failed request, so
 * Retry hands it back to the presenter and Close ends the screen.
 */
package jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.PurchasedVolumeIssueListBinding
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.PurchasedVolumeIssueViewData
import jp.co.obnoto.mangapark.util.ScreenUtils
import jp.co.obnoto.mangapark.util.ActivityBindings
import jp.co.obnoto.mangapark.util.ActivityBindings.ToolbarHelper
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.ParkDialog
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

class PurchasedVolumeIssueListActivity : BaseActivity(), ParkDialog.ParkDialogListener, VolumeIssueListView {

    @Inject
    lateinit var presenter: VolumeIssueListPresenter

    private val binding: PurchasedVolumeIssueListBinding by ActivityBindings.bindContentView(this, R.layout.activity_purchased_volume_issue_list)
    /**
     * Lazy so the controller is built only after injection has set presenter; touching it earlier
     * would fail on the uninitialized lateinit.
     */
    private val controller: PurchasedVolumeIssueListController by lazy { PurchasedVolumeIssueListController(presenter) }

    companion object {
        /**
         * onCreate reads these extras back under the same "titleId" and "titleName" keys.
         */
        fun createIntent(context: Context, titleId: Int, titleName: String): Intent {
            return Intent(context, PurchasedVolumeIssueListActivity::class.java).apply {
                putExtra("titleId", titleId)
                putExtra("titleName", titleName)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate and before controller or presenter are first used
        // below.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        // A missing titleId falls back to 0 and a missing name to an empty title.
        val titleId = intent.getIntExtra("titleId", 0)
        val titleName = intent.getStringExtra("titleName").orEmpty()

        binding.recyclerView.setController(controller)
        setToolbarTitle(titleName)

        // The second argument is the screen width from ScreenUtils, which the presenter keeps and
        // reuses on retry.
        presenter.loadChapters(titleId, ScreenUtils.getScreenWidth(this))
    }

    override fun onStop() {
        showProgress(false)
        super.onStop()
    }

    override fun showViewData(viewData: PurchasedVolumeIssueViewData) {
        controller.setData(viewData)
    }

    override fun showError(error: ApiError, request: ParkRequest) {
        val manager = this@PurchasedVolumeIssueListActivity.supportFragmentManager
        ParkDialog.ParkDialogBuilder().also {
            it.request(request)
            it.title(error.title)
            it.message(error.message)
            it.positiveButton(getString(R.string.retry))
            it.negativeButton(getString(R.string.close))
        }.build().show(manager, "ParkDialog")
    }

    /**
     * Retry resends the request the dialog was built with; a null request does nothing.
     */
    override fun onRetry(request: ParkRequest?, data: Bundle?) {
        request?.let { presenter.retry(it) }
    }

    override fun onClose(request: ParkRequest?, data: Bundle?) {
        finish()
    }

    override fun openMagazineViewer(paidRecommendId: Int) {
        // Both viewer openers build the same request and differ only in TitleGenre.
        val request = MangaViewerRequest.create(paidRecommendId, true, true, false, TitleGenre.MAGAZINE)
        startActivity(MangaViewerActivity.createIntent(this@PurchasedVolumeIssueListActivity, request))
    }

    override fun openComicViewer(paidRecommendId: Int) {
        val request = MangaViewerRequest.create(paidRecommendId, true, true, false, TitleGenre.COMIC)
        startActivity(MangaViewerActivity.createIntent(this@PurchasedVolumeIssueListActivity, request))
    }

    /**
     * Maps the presenter's flag onto the base activity's separate show and hide calls.
     */
    override fun showProgress(show: Boolean) {
        if (show) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    private fun setToolbarTitle(title: String) {
        ToolbarHelper.setup(binding.toolbar, title, ContextCompat.getColor(this, R.color.colorPrimary), this)
    }
}
