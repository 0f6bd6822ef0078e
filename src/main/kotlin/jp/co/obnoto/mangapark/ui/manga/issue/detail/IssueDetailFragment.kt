/*
 * Shows one magazine issue as a list: IssueDetailController renders issueResponseData, open errors
 * become dialogs with a retry, and eventsData drives navigation. The issue id and two flags come
 * from arguments written by newInstance. They are read in onViewCreated, so every new view sends
 * the open request again.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.ui.manga.issue.list.IssueListActivity
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.ui.manga.volume.showApiError
import jp.co.obnoto.mangapark.ui.manga.volume.showCoinShortage
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

/** The trial read: offered while the issue is not bought. */
val Chapter.isReadable: Boolean get() = !isLocked

/** The buy-and-read button: shown for an issue that is sold (a bought one opens at once). */
val Chapter.isPurchasable: Boolean get() = purchaseType != Chapter.PurchaseType.NONE

/**
 * One magazine issue's page: IssueDetailViewModel's state through IssueDetailController. Reading an
 * issue not yet bought asks to buy it with coins first; a refusal for too few coins offers the coin shop.
 */
class IssueDetailFragment : CatalogListFragment() {
    /**
     * Fetched from CatalogListFragment.provideViewModel on first access; the controller and all
     * observers share this instance.
     */
    val viewModel: IssueDetailViewModel by lazy { provideViewModel(IssueDetailViewModel::class.java) }
    /**
     * Lazy on the fragment, not the view, so the same controller is reused when the view is
     * recreated.
     */
    private val controller by lazy { IssueDetailController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        // Each new response replaces the controller's data.
        viewModel.issueResponseData.observe(viewLifecycleOwner) { controller.setData(it) }
        // apply changes the error object itself. A retry the view model already set is kept;
        // otherwise retry calls reloadIssue(true). A null value shows nothing.
        viewModel.openRequestData.observe(viewLifecycleOwner) { error ->
            error?.let { requireContext().showApiError(it.apply { if (retryAction == null) setRetry { viewModel.reloadIssue(true) } }) }
        }
        // Each event acts once, even when a recreated view observes the last value again.
        viewModel.eventsData.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::handle) }
        val args = requireArguments()
        // Missing keys read as 0 and false, so the fragment has to be made through newInstance.
        viewModel.requestOpen(args.getInt(KEY_ISSUE_ID), args.getBoolean(KEY_IS_RECOVERY), args.getBoolean(KEY_IS_CHAPTER_PURCHASED))
    }

    private fun handle(event: IssueDetailEvent) {
        val context = requireContext()
        when (event) {
            IssueDetailEvent.Dismiss -> requireActivity().finish()
            is IssueDetailEvent.OpenViewer -> openViewer(event.request)
            is IssueDetailEvent.Share -> startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, event.bookTitle), event.bookTitle)
            )
            is IssueDetailEvent.Like -> startActivity(IssueDetailActivity.createIntent(context, event.issueId))
            is IssueDetailEvent.Follow -> startActivity(IssueListActivity.createIntent(context, event.titleId))
            is IssueDetailEvent.Subscribe -> startActivity(LegacyMangaTitleDetailActivity.createIntent(context, event.titleId, TitleGenre.MANGA))
            is IssueDetailEvent.Download -> startActivity(LegacyMangaTitleDetailActivity.createIntent(context, event.titleId, TitleGenre.MAGAZINE))
            // Uses the response held at that moment; if none has arrived yet, no toast is shown.
            IssueDetailEvent.Loaded -> viewModel.issueResponseData.value?.let { Toast.makeText(context, it.notice, Toast.LENGTH_SHORT).show() }
            is IssueDetailEvent.ShowCoinShortage -> context.showCoinShortage()
            is IssueDetailEvent.OpenAuthor -> Unit
        }
    }

    /** A purchase request for an issue not yet bought is confirmed and bought first; the rest open the viewer. */
    private fun openViewer(request: MangaViewerRequest) {
        // Example: the dialog is shown for isPurchase true with request.chapterId 42 when the
        // loaded issue has id 42 and is not locked. A null issue, a different id, or a locked
        // issue all go straight to the viewer.
        val issue = viewModel.issueResponseData.value?.issue
        if (request.isPurchase && issue != null && issue.id == request.chapterId && !issue.isLocked) {
            // Buy calls viewModel.purchase with the issue id; Cancel only dismisses, and no viewer
            // opens.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.catalog_buy_confirm_title)
                .setMessage(getString(R.string.catalog_buy_confirm_message, issue.name, issue.coinLabel))
                .setPositiveButton(R.string.catalog_volume_buy) { _, _ -> viewModel.purchase(issue.id) }
                .setNegativeButton(R.string.catalog_cancel, null)
                .show()
        } else {
            // Every request that failed the check above opens here, including purchase requests.
            startActivity(MangaViewerActivity.createIntent(requireContext(), request))
        }
    }

    companion object {
        /**
         * These keys are shared by newInstance and onViewCreated; renaming one side alone loses
         * the value.
         */
        private const val KEY_ISSUE_ID = "issueId"
        private const val KEY_IS_RECOVERY = "isRecovery"
        private const val KEY_IS_CHAPTER_PURCHASED = "isChapterPurchased"

        /**
         * Arguments survive fragment recreation and process death, which constructor parameters
         * would not.
         */
        fun newInstance(issueId: Int, isRecovery: Boolean, isChapterPurchased: Boolean) = IssueDetailFragment().apply {
            arguments = bundleOf(KEY_ISSUE_ID to issueId, KEY_IS_RECOVERY to isRecovery, KEY_IS_CHAPTER_PURCHASED to isChapterPurchased)
        }
    }
}
