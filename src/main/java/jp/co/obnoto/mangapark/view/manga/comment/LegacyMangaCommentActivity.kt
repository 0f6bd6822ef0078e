/*
 * Shows the comment list for one manga title and passes sort, help, post and dialog choices to an
 * injected presenter, which calls back through the MangaCommentView methods to draw data, menus,
 * confirmations and errors. onCreate reads the title id from the intent, wires the body editor,
 * post button and Epoxy controller, then starts the presenter. Confirmation dialogs carry the
 * comment id in their arguments and return through onDialogResult, keyed by the companion request
 * codes. API failures go to ApiErrorHandler with a bundle whose loadApiType number picks which
 * presenter retry runs when the user chooses retry.
 */
package jp.co.obnoto.mangapark.view.manga.comment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import com.airbnb.epoxy.OnModelBuildFinishedListener
import dagger.android.AndroidInjection
import io.grpc.Status
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.MangaCommentBinding
import jp.co.obnoto.mangapark.data.model.view.CommentListData
import jp.co.obnoto.mangapark.mapper.ColorMapper
import jp.co.obnoto.mangapark.ui.manga.comment.CommentHelpDialogFragment
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.extension.binding
import jp.co.obnoto.mangapark.util.extension.hide
import jp.co.obnoto.mangapark.util.extension.show
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import proto.comment.model.CommentSort
import proto.common.model.ColorModel
import timber.log.Timber

class LegacyMangaCommentActivity :
    BaseActivity(),
    MangaCommentView,
    CommonDialog.CommonDialogListener {

    /**
     * Filled by AndroidInjection.inject in onCreate, so nothing may read it, including the lazy
     * controller below, before that call.
     */
    @Inject
    lateinit var presenter: MangaCommentPresenter

    private val binding by binding<MangaCommentBinding>(R.layout.activity_manga_comment_legacy)

    /**
     * Lazy so the controller is built on first use in onCreate, after injection has set presenter.
     */
    private val controller by lazy {
        LegacyMangaCommentController(presenter = presenter)
    }

    /**
     * Set only by renderComments and kept until its next call, so every later model build also
     * scrolls while it is true.
     */
    private var scrollToTop: Boolean = false

    /**
     * Runs after each Epoxy model build, when the new list is in the adapter, so scrolling to
     * position 0 sees the rebuilt items.
     */
    private val modelBuildListener = OnModelBuildFinishedListener {
        if (scrollToTop) {
            binding.recyclerView.scrollToPosition(0)
        }
    }

    /**
     * Passed to ApiErrorHandler.handleCancel when an error dialog is cancelled; it only logs.
     */
    private object CancelHandler : ApiErrorHandler.CancelListener {

        override fun onCancel() {
            Timber.d("onCancel")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come before super.onCreate and before any use of presenter or controller.
        AndroidInjection.inject(this)

        super.onCreate(savedInstanceState)

        binding.lifecycleOwner = this
        // The layout's presenter variable expects LegacyMangaCommentPresenter, so the injected
        // presenter must be that type or this cast throws.
        binding.presenter = presenter as LegacyMangaCommentPresenter

        // A missing extra gives 0, which is still passed to presenter.start.
        val titleId = intent.getIntExtra("titleId", 0)

        addBodyTextWatcher()
        setPostClickListener()

        with(binding.recyclerView) {
            setController(controller)
            itemAnimator = null
        }

        // Registered before presenter.start so the first data build already goes through the
        // scroll check.
        controller.addModelBuildListener(modelBuildListener)

        presenter.start(titleId)
    }

    private fun addBodyTextWatcher() {
        binding.bodyEdit.addTextChangedListener(object : TextWatcher {

            // Counts characters on each change; for example 201 characters shows "201/200" and
            // disables the post button, while 200 shows "200/200" and leaves it enabled.
            override fun onTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
                val length = text.length

                binding.bodyEdit.minLines = 1

                // Empty text hides the counter, but the button stays enabled because 0 <= 200.
                if (length == 0) {
                    binding.postWordLengthText.hide()
                } else {
                    binding.postWordLengthText.show()
                    binding.postWordLengthText.text = "$length/200"
                }

                binding.postButton.isEnabled = length <= 200
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun setPostClickListener() {
        binding.postButton.setOnClickListener { presenter.onPostClicked() }
    }

    /**
     * Full render for new data: status bar, toolbar and list; it leaves scrollToTop as it was.
     */
    override fun render(viewData: CommentListData) {
        applyStatusBarColor(viewData.manga.color)

        bindToolbar(viewData)

        bindComments(viewData)
    }

    /**
     * Refresh after a list change; clearing the editor fires the text watcher, which hides the
     * counter.
     */
    override fun renderComments(viewData: CommentListData, shouldScrollToTop: Boolean) {
        scrollToTop = shouldScrollToTop

        binding.toolbar.title = getString(R.string.title_manga_comment, viewData.comments.size)
        binding.bodyEdit.text = null

        bindComments(viewData)
    }

    private fun bindToolbar(viewData: CommentListData) {
        // Each call sets the toolbar colour from the manga colour, the title with the comment
        // count and the menu handlers; the click handler returns true so every item counts as
        // handled.
        binding.toolbar?.apply {
            setTitleTextColor(Color.WHITE)
            setBackgroundColor(ColorMapper.toColorInt(viewData.manga.color))
            title = getString(R.string.title_manga_comment, viewData.comments.size)
            setNavigationOnClickListener { finish() }
            inflateMenu(R.menu.activity_manga_comment_toolbar_sort)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.sort -> presenter.onSortClicked()
                    R.id.help -> presenter.onHelpClicked()
                }
                true
            }
        }
    }

    /**
     * Builds a new popup on each call and bolds the entry of the current sort type; other sort
     * types bold nothing.
     */
    override fun showSortMenu(sortType: CommentSort.SortType) {
        // The theme wrapper gives the popup AppTheme styling regardless of the toolbar's own
        // theme.
        val wrapper = ContextThemeWrapper(binding.toolbar.context, R.style.AppTheme)
        // Anchored to the toolbar's sort item view, so the toolbar menu must already be inflated
        // by bindToolbar.
        val menu = PopupMenu(wrapper, binding.toolbar.findViewById(R.id.sort)).apply {
            inflate(R.menu.activity_manga_comment_toolbar_sort_popup)
            when (sortType) {
                CommentSort.SortType.LATEST -> {
                    // Inside apply, menu is the PopupMenu's own menu; index 0 is taken as the
                    // latest entry and index 1 as the like entry, so the popup resource must keep
                    // that order.
                    val item = menu.getItem(0)
                    item.makeTitleBold()
                }
                CommentSort.SortType.LIKE -> {
                    val item = menu.getItem(1)
                    item.makeTitleBold()
                }
                else -> {
                }
            }
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.sort_latest -> presenter.onLatestSortClicked()
                    R.id.sort_iine -> presenter.onLikeSortClicked()
                }
                true
            }
        }
        menu.show()
    }

    /**
     * Replaces the title with a spanned copy made bold from index 0 to its length.
     */
    private fun MenuItem.makeTitleBold() {
        title = SpannableString(title).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun bindComments(viewData: CommentListData) {
        // Hands the controller a new mutable copy of the list, which triggers a model build and
        // then modelBuildListener.
        controller.setData(viewData.comments.toMutableList())
    }

    override fun showCommentHelp() {
        CommentHelpDialogFragment().show(supportFragmentManager, "CommentHelpDialogFragment")
    }

    override fun showLoadError(exception: StatusRuntimeException) {
        // onRetry maps loadApiType 2001 to presenter.reload.
        val params = bundleOf(
            "loadApiType" to 2001
        )
        ApiErrorHandler(context = this, params = params).handle(exception)
    }

    override fun showPostError(exception: StatusRuntimeException, body: String) {
        val status = exception.status
        // A failed-precondition status skips ApiErrorHandler: it shows a wait message and closes
        // the keyboard instead of offering retry.
        if (status.code == Status.Code.FAILED_PRECONDITION) {
            // 時間をおいて投稿してください
            showMessage("時間をおいて投稿してください")

            // The keyboard is hidden through the focused view's window token; with no focused view
            // nothing is hidden.
            val currentFocus = currentFocus
            if (currentFocus != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            return
        }
        // The body is stored so onRetry can resend the same text through retryPostComment.
        val params = bundleOf(
            "loadApiType" to 2006,
            "body" to body
        )
        ApiErrorHandler(context = this, params = params).handle(exception)
    }

    override fun showCommentError(exception: StatusRuntimeException, commentId: Int) {
        val params = bundleOf(
            "loadApiType" to 2003,
            "commentId" to commentId
        )
        ApiErrorHandler(context = this, params = params).handle(exception)
    }

    /**
     * The three confirm methods differ only in message and request code; the comment id rides in
     * the dialog arguments and comes back in onDialogResult's params.
     */
    override fun showDeleteConfirm(commentId: Int) {
        CommonDialog.CommonDialogBuilder(context = this).apply {
            setPositiveButton(getString(android.R.string.ok))
            setNegativeButton(getString(android.R.string.cancel))
            setTitle(getString(R.string.confirm))
            setMessage(getString(R.string.confirm_delete))
            setArguments(bundleOf("commentId" to commentId))
            setRequestCode(DIALOG_REQUEST_DELETE_CONFIRM)
        }.show()
    }

    override fun showReportConfirm(commentId: Int) {
        CommonDialog.CommonDialogBuilder(context = this).apply {
            setPositiveButton(getString(android.R.string.ok))
            setNegativeButton(getString(android.R.string.cancel))
            setTitle(getString(R.string.confirm))
            setMessage(getString(R.string.confirm_report))
            setArguments(bundleOf("commentId" to commentId))
            setRequestCode(DIALOG_REQUEST_REPORT_CONFIRM)
        }.show()
    }

    override fun showHideConfirm(commentId: Int) {
        CommonDialog.CommonDialogBuilder(context = this).apply {
            setPositiveButton(getString(android.R.string.ok))
            setNegativeButton(getString(android.R.string.cancel))
            setTitle(getString(R.string.confirm))
            setMessage(getString(R.string.confirm_hide))
            setArguments(bundleOf("commentId" to commentId))
            setRequestCode(DIALOG_REQUEST_HIDE_CONFIRM)
        }.show()
    }

    override fun showHideError(
        exception: StatusRuntimeException,
        commentId: Int
    ) {
        val params = bundleOf(
            "loadApiType" to 2007,
            "commentId" to commentId
        )
        ApiErrorHandler(context = this, params = params).handle(exception)
    }

    override fun showLikeError(exception: StatusRuntimeException, commentId: Int) {
        ApiErrorHandler(context = this, params = bundleOf("loadApiType" to 2005, "commentId" to commentId)).handle(exception)
    }

    override fun setProgressVisible(visible: Boolean) {
        when {
            visible -> showProgress()
            else -> hideProgress()
        }
    }

    /**
     * Confirm dialogs act only on the positive button and return early; any other request code is
     * treated as an ApiErrorHandler dialog.
     */
    override fun onDialogResult(requestCode: Int, resultCode: Int, params: Bundle) {
        when (requestCode) {
            DIALOG_REQUEST_DELETE_CONFIRM -> {
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    val commentId = params.getInt("commentId")
                    presenter.deleteComment(commentId)
                }
                return
            }
            DIALOG_REQUEST_REPORT_CONFIRM -> {
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    val commentId = params.getInt("commentId")
                    presenter.reportComment(commentId)
                }
                return
            }
            DIALOG_REQUEST_HIDE_CONFIRM -> {
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    val commentId = params.getInt("commentId")
                    presenter.hideComment(commentId)
                }
                return
            }
        }

        // The callback reads loadApiType and ids from params, using the same keys that the
        // show*Error methods put in their bundles.
        ApiErrorHandler.handleResult(
            requestCode,
            resultCode,
            object : ApiErrorHandler.DialogCallback {
                override fun onRetry() {
                    Timber.d("onRetry")
                    // An unknown or missing type (getInt gives 0) matches no branch, so nothing is
                    // retried.
                    val apiType = params.getInt("loadApiType")
                    when (apiType) {
                        2001 -> presenter.reload()
                        2006 -> {
                            // A missing body falls back to an empty string rather than null.
                            val body = params.getString("body", "")
                            presenter.retryPostComment(body)
                        }
                        2003 -> {
                            val commentId = params.getInt("commentId")
                            presenter.retryFetchComment(commentId)
                        }
                        // Types 2002 and 2004 are never set in this class; they are answered here
                        // for error dialogs that pass those types in their own params.
                        2002 -> {
                            presenter.loadNextPage()
                        }
                        2004 -> {
                            val commentId = params.getInt("commentId")
                            presenter.retryBanComment(commentId)
                        }
                        2005 -> {
                            val commentId = params.getInt("commentId")
                            presenter.retryLikeComment(commentId)
                        }
                        2007 -> {
                            val commentId = params.getInt("commentId")
                            presenter.retryHideComment(commentId)
                        }
                    }
                }

                override fun onClose() {
                    Timber.d("onClose")
                }
            }
        )
    }

    /**
     * Cancel requests are not split by confirm codes here; all go to ApiErrorHandler.handleCancel.
     */
    override fun onDialogCancelled(requestCode: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        ApiErrorHandler.handleCancel(requestCode, CancelHandler)
    }

    private fun applyStatusBarColor(colorModel: ColorModel) {
        // Status bar colouring needs API 21; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val baseColor = ContextCompat.getColor(this, R.color.foreground_status_bar)
            var colorInt = ColorMapper.toColorInt(colorModel)
            // Lays the status bar foreground colour over the manga colour; if the foreground is
            // fully opaque the result is just that foreground, and only its alpha lets the manga
            // colour show through.
            colorInt = ColorUtils.compositeColors(baseColor, colorInt)
            window.statusBarColor = colorInt
        }
    }

    companion object {

        /**
         * Request codes that tell the three confirm dialogs apart in onDialogResult.
         */
        const val DIALOG_REQUEST_DELETE_CONFIRM = 1000
        const val DIALOG_REQUEST_REPORT_CONFIRM = 1001
        const val DIALOG_REQUEST_HIDE_CONFIRM = 1002

        /**
         * Builds the launch intent; the titleId extra is the one onCreate reads back.
         */
        fun createIntent(context: Context, titleId: Int): Intent {
            return Intent(context, LegacyMangaCommentActivity::class.java).apply {
                putExtra("titleId", titleId)
            }
        }
    }
}
