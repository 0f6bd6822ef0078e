/*
 * Hosts an episode's comment list. onCreate builds ChapterCommentViewModel through a saved-state
 * factory, then wires the toolbar's sort and help items, the Epoxy controller and the post button.
 * It collects uiState while started: each state goes to the controller, and any confirm, error,
 * help or load-error object not yet shown opens as an AlertDialog whose buttons call back into the
 * view model. One-shot events clear the body or show a toast. The first load runs only on a fresh
 * start.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.airbnb.epoxy.EpoxyRecyclerView
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.common.livedata.LambdaObserver
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import jp.co.obnoto.mangapark.view.common.BaseActivity
import kotlinx.coroutines.launch
import tracking.Tracker

/**
 * The comments of one episode (the radio player's comment request): the list, writing and posting
 * a comment, liking, hiding and reporting others' comments, with the view model's dialogs; the toolbar's
 * sort (latest / likes) and help, and a failed load's retry.
 */
class ChapterCommentActivity : BaseActivity() {

    /**
     * Set by AndroidInjection.inject in onCreate and passed to the use cases the factory builds.
     */
    @Inject lateinit var repository: RadioRepository
    @Inject lateinit var accountRepository: AccountRepository
    @Inject lateinit var preferences: SharedPreferences
    @Inject lateinit var tracker: Tracker

    /**
     * Assigned once in onCreate; other classes can read it but not set it.
     */
    lateinit var viewModel: ChapterCommentViewModel
        private set

    /** The dialogs and load error last shown: a state that still holds them does not show them again. */
    private var confirmShown: Any? = null
    /**
     * Plain activity fields that reset on recreation, so after a rotation a dialog still held in
     * the state is shown once more; the check is by identity, not equality.
     */
    private var errorDialogShown: Any? = null
    private var helpShown: Any? = null
    private var errorShown: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the injected fields are set before the factory
        // or any restored state needs them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter_comment)
        // The factory passes the intent extras as the handle's defaults, so the view model can
        // read the request that createIntent put there.
        viewModel = ViewModelProvider(this, object : AbstractSavedStateViewModelFactory(this, intent.extras) {
            // The cast is unchecked because create always returns this one type, whatever class is
            // asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
                ChapterCommentViewModel(
                    handle,
                    GetChapterCommentListUseCase(repository, accountRepository),
                    PostChapterCommentUseCase(repository),
                    LikeChapterCommentUseCase(repository),
                    BanChapterCommentUseCase(repository),
                    GetCommentHelpDisplayCountUseCase(preferences),
                    UpdateCommentHelpDisplayCountUseCase(preferences),
                    tracker
                ) as T
        })[ChapterCommentViewModel::class.java]
        lifecycle.addObserver(viewModel)

        findViewById<Toolbar>(R.id.chapter_comment_toolbar).apply {
            inflateMenu(R.menu.activity_manga_comment_toolbar_sort)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    // Anchors the popup to the sort item's view, or to the toolbar when that view
                    // is not found.
                    R.id.sort -> showSortMenu(findViewById(R.id.sort) ?: this)
                    R.id.help -> viewModel.showCommentHelpDialog()
                }
                // Every item click is reported as handled, even for ids that match nothing.
                true
            }
        }
        val controller = ChapterCommentController(viewModel)
        findViewById<EpoxyRecyclerView>(R.id.chapter_comment_list).setController(controller)
        val body = findViewById<EditText>(R.id.chapter_comment_body)
        // The order matters: the body is stored before the post checks it, and tracking runs
        // afterwards, whether or not anything was posted.
        findViewById<Button>(R.id.chapter_comment_post).setOnClickListener {
            viewModel.setCommentBody(body.text.toString())
            viewModel.postCommentIfValid()
            viewModel.trackCommentAction()
        }
        // Sent clears the input, Message shows its string resource as a toast, and Acknowledged
        // does nothing.
        viewModel.events.observe(this, LambdaObserver { message ->
            when (message) {
                EmailChangeMessage.Sent -> body.text.clear()
                is EmailChangeMessage.Message -> Toast.makeText(this, message.messageRes, Toast.LENGTH_SHORT).show()
                EmailChangeMessage.Acknowledged -> Unit
            }
        })
        // Collects only while the activity is started, so no dialogs or list updates happen in the
        // background; collection restarts on return.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    controller.setData(state)
                    // Shown only when the dialog object differs from the one last shown, so the
                    // same state emitted again does not reopen it; cancelling counts as a negative
                    // answer.
                    state.confirmDialog?.takeIf { it !== confirmShown }?.let { dialog ->
                        confirmShown = dialog
                        AlertDialog.Builder(this@ChapterCommentActivity).setMessage(dialog.message)
                            .setPositiveButton(android.R.string.ok) { _, _ -> dialog.onPositive() }
                            .setNegativeButton(android.R.string.cancel) { _, _ -> dialog.onNegative() }
                            .setOnCancelListener { dialog.onNegative() }
                            .show()
                    }
                    // Same identity guard; retry and close go to the dialog's callbacks, and
                    // cancelling counts as close.
                    state.errorDialog?.takeIf { it !== errorDialogShown }?.let { dialog ->
                        errorDialogShown = dialog
                        AlertDialog.Builder(this@ChapterCommentActivity).setTitle(dialog.error.title).setMessage(dialog.error.message)
                            .setPositiveButton(R.string.api_error_retry) { _, _ -> dialog.onPositive() }
                            .setNegativeButton(R.string.api_error_close) { _, _ -> dialog.onNegative() }
                            .setOnCancelListener { dialog.onNegative() }
                            .show()
                    }
                    // Help has only an OK button; any other dismissal calls onCancel.
                    state.helpDialog?.takeIf { it !== helpShown }?.let { dialog ->
                        helpShown = dialog
                        AlertDialog.Builder(this@ChapterCommentActivity).setTitle(R.string.comment_help_title)
                            .setMessage(R.string.comment_help_message)
                            .setPositiveButton(android.R.string.ok) { _, _ -> dialog.onPositive() }
                            .setOnCancelListener { dialog.onCancel() }
                            .show()
                    }
                    // The load error cannot be cancelled: retry reloads the comments, and close
                    // finishes the activity.
                    state.error?.takeIf { it !== errorShown }?.let { error ->
                        errorShown = error
                        AlertDialog.Builder(this@ChapterCommentActivity).setTitle(error.title).setMessage(error.message)
                            .setPositiveButton(R.string.api_error_retry) { _, _ -> viewModel.reloadComments() }
                            .setNegativeButton(R.string.api_error_close) { _, _ -> finish() }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }
        // Loads from the start only when there is no saved state, so a recreation does not load
        // again.
        if (savedInstanceState == null) viewModel.refreshCommentsFromStart()
    }

    /**
     * Opens the sort choices: the likes item sets LIKE, and any other item sets LATEST.
     */
    private fun showSortMenu(anchor: View) {
        PopupMenu(this, anchor).apply {
            inflate(R.menu.activity_manga_comment_toolbar_sort_popup)
            setOnMenuItemClickListener {
                viewModel.setCommentSortType(if (it.itemId == R.id.sort_iine) CommentSortType.LIKE else CommentSortType.LATEST)
                true
            }
        }.show()
    }

    companion object {
        /**
         * The request goes in as a Serializable extra under the key ChapterCommentRequest.
         */
        fun createIntent(context: Context, request: ChapterCommentRequest): Intent =
            Intent(context, ChapterCommentActivity::class.java).putExtra("ChapterCommentRequest", request)
    }
}
