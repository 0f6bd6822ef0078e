/*
 * Drives the comment screen: it loads one page of comments through LegacyCommentRepository and
 * hands them to MangaCommentView. Each like, post, delete, report and ban action is sent to the
 * repository and then followed by a reload of the same page in the current sort order. Every
 * request runs on the io scheduler, delivers on the main thread, and shows the progress indicator
 * while it lasts. All subscriptions sit in one CompositeDisposable that onStop clears, which
 * cancels anything still in flight. State shared across calls is the page, sort order, draft body
 * and count of successful loads.
 */
package jp.co.obnoto.mangapark.view.manga.comment

import androidx.arch.core.util.Function
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.map
import proto.comment.model.CommentSort.SortType as CommentSortOrder
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers.io
import jp.co.obnoto.mangapark.data.model.view.CommentListData
import jp.co.obnoto.mangapark.domain.repository.LegacyCommentRepository
import jp.co.obnoto.mangapark.util.launcher.IntentLauncher
import timber.log.Timber

class LegacyMangaCommentPresenter(
    private val view: MangaCommentView,
    private val repositoryLegacy: LegacyCommentRepository
) : MangaCommentPresenter, LifecycleObserver {

    private val disposables = CompositeDisposable()
    /**
     * Starts at LATEST; the sort handlers and posting change it, and every reload after an action
     * reuses it.
     */
    private var sortOrder = CommentSortOrder.LATEST
    private val body = MutableLiveData<String>()
    /**
     * True when the draft is 1 to 200 characters long, recomputed each time setBody changes the
     * text.
     */
    val isBodyValid: LiveData<Boolean> = body.map(BodyLengthValidator()::apply)
    /**
     * Set only by start and reused by every later load, action and reload.
     */
    private var page: Int = 0
    /**
     * Counts successful loads through loadComments only, so promptReview can act on the first one.
     */
    private var loadCount = 0

    override fun start(page: Int) {
        this.page = page
        loadComments(page)
    }

    fun getBody(): String {
        // Returns an empty string when no text has been set yet.
        return body.value.orEmpty()
    }

    fun getSortOrder(): CommentSortOrder {
        return sortOrder
    }

    fun setBody(body: String) {
        this.body.value = body
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("onStop")

        view.setProgressVisible(false)
        // Clearing disposes every pending request, so no result reaches the view after stop, and
        // the container stays usable for requests made later.
        disposables.clear()
    }

    // On the first load, shows the comment help while it has been shown fewer than five times
    private fun promptReview() {
        // loadCount is incremented before this runs, so 1 means the first successful load; later
        // loads never show the help from here.
        if (loadCount == 1) {
            (view as? LegacyMangaCommentActivity)?.let { context ->
                val showCounts = IntentLauncher.getReviewPromptCount(context)
                // The stored count goes up each time the help is shown, so counts 0 through 4 show
                // it and 5 stops it.
                if (showCounts < 5) {
                    view.showCommentHelp()
                    IntentLauncher.setReviewPromptCount(context, showCounts + 1)
                }
            }
        }
    }

    override fun retryLikeComment(commentId: Int) {
        likeComment(commentId)
    }

    private fun likeComment(commentId: Int) {
        // Sends the like, then reloads the current page in the current sort so the view receives
        // the updated list; renderComments gets false, unlike after posting.
        disposables.add(
            repositoryLegacy.like(commentId)
                .flatMap { repositoryLegacy.load(page, sortOrder) }
                .subscribeOn(io())
                .observeOn(mainThread())
                .doOnSubscribe { view.setProgressVisible(true) }
                .doFinally { view.setProgressVisible(false) }
                .subscribeBy(
                    onSuccess = {
                        view.renderComments(CommentListData.from(it), false)
                    },
                    onError = {
                        view.showLikeError(it as StatusRuntimeException, commentId)
                    }
                )
        )
    }

    override fun onHelpClicked() {
        view.showCommentHelp()
    }

    override fun onLikeSortClicked() {
        // Returning early avoids a reload when LIKE is already active; otherwise the new order is
        // stored before loadComments reads it.
        if (sortOrder == CommentSortOrder.LIKE) {
            return
        }

        sortOrder = CommentSortOrder.LIKE
        loadComments(page, true)
    }

    override fun onLatestSortClicked() {
        // Same guard as the like sort: no request is sent while LATEST is already active.
        if (sortOrder == CommentSortOrder.LATEST) {
            return
        }

        sortOrder = CommentSortOrder.LATEST
        loadComments(page, true)
    }

    override fun onSortClicked() {
        view.showSortMenu(sortOrder)
    }

    override fun onDeleteClick(commentId: Int) {
        view.showDeleteConfirm(commentId)
    }

    override fun reload() {
        loadComments(page, true)
    }

    override fun onReportClick(commentId: Int) {
        view.showReportConfirm(commentId)
    }

    override fun onHideClick(commentId: Int) {
        view.showHideConfirm(commentId)
    }

    override fun onLikeToggled(liked: Boolean, commentId: Int) {
        // Prevent unlike
        if (liked) {
            return
        }

        likeComment(commentId)
    }

    override fun loadNextPage() {
        loadComments(page)
    }

    /**
     * This and the next three methods all call banComment with ban set to true, so a hide, a ban
     * retry, a hide retry and a fetch retry all send the same request.
     */
    override fun retryBanComment(commentId: Int) {
        banComment(page, commentId, true)
    }

    override fun hideComment(commentId: Int) {
        banComment(page, commentId, true)
    }

    override fun retryHideComment(commentId: Int) {
        banComment(page, commentId, true)
    }

    override fun retryFetchComment(commentId: Int) {
        banComment(page, commentId, true)
    }

    override fun deleteComment(commentId: Int) {
        changeComment(commentId, repositoryLegacy.delete(commentId))
    }

    override fun reportComment(commentId: Int) {
        changeComment(commentId, repositoryLegacy.report(commentId))
    }

    /**
     * Runs the given delete or report request, discards its result, then reloads the current page
     * in the current sort; a failure goes to showCommentError with the comment id.
     */
    private fun <T : Any> changeComment(commentId: Int, call: io.reactivex.Single<T>) {
        disposables.add(
            call.flatMap { repositoryLegacy.load(page, sortOrder) }
                .subscribeOn(io())
                .observeOn(mainThread())
                .doOnSubscribe { view.setProgressVisible(true) }
                .doFinally { view.setProgressVisible(false) }
                .subscribeBy(
                    onSuccess = { view.renderComments(CommentListData.from(it), false) },
                    onError = { view.showCommentError(it as StatusRuntimeException, commentId) }
                )
        )
    }

    /**
     * This and the next three methods all call banComment with ban set to false.
     */
    override fun unlockComment(commentId: Int) {
        banComment(page, commentId, false)
    }

    override fun unlockCommentAt(commentId: Int) {
        banComment(page, commentId, false)
    }

    override fun unbanComment(commentId: Int) {
        banComment(page, commentId, false)
    }

    override fun unlockCommentById(commentId: Int) {
        banComment(page, commentId, false)
    }

    override fun onPostClicked() {
        // The sort is reset to LATEST even when no body is set; in that case nothing is posted,
        // but later loads use LATEST.
        sortOrder = CommentSortOrder.LATEST
        body.value?.let {
            postComment(it)
        }
    }

    override fun retryPostComment(body: String) {
        // Sort to LATEST
        sortOrder = CommentSortOrder.LATEST
        postComment(body)
    }

    private fun postComment(body: String) {
        Timber.d("post")

        // Adds the comment, then reloads the page in LATEST order; renderComments gets true, and
        // on failure the body goes back to the view with the error.
        disposables.add(
            repositoryLegacy.add(page, body)
                .flatMap { repositoryLegacy.load(page, sortOrder) }
                .subscribeOn(io())
                .observeOn(mainThread())
                .doOnSubscribe { view.setProgressVisible(true) }
                .doFinally { view.setProgressVisible(false) }
                .subscribeBy(
                    onSuccess = {
                        view.renderComments(CommentListData.from(it), true)
                    },
                    onError = {
                        view.showPostError(it as StatusRuntimeException, body)
                    }
                )
        )
    }

    /**
     * The page parameter shadows the field, and every caller passes the field itself.
     */
    private fun banComment(page: Int, commentId: Int, ban: Boolean) {
        Timber.d("banRx")

        disposables.add(
            repositoryLegacy.ban(commentId, ban)
                .flatMap { repositoryLegacy.load(page, sortOrder) }
                .subscribeOn(io())
                .observeOn(mainThread())
                .doOnSubscribe { view.setProgressVisible(true) }
                .doFinally { view.setProgressVisible(false) }
                .subscribeBy(
                    onSuccess = {
                        view.renderComments(CommentListData.from(it), false)
                    },
                    onError = {
                        view.showCommentError(it as StatusRuntimeException, commentId)
                    }
                )
        )
    }

    /**
     * With refresh true, as for sort changes and reload, the list goes to renderComments with
     * true; otherwise it goes to render. loadCount rises before promptReview, so the first success
     * sees 1.
     */
    private fun loadComments(page: Int, refresh: Boolean = false) {
        disposables.add(
            repositoryLegacy.load(page, sortOrder)
                .subscribeOn(io())
                .observeOn(mainThread())
                .doOnSubscribe { view.setProgressVisible(true) }
                .doFinally { view.setProgressVisible(false) }
                .subscribeBy(
                    onSuccess = {
                        loadCount++
                        promptReview()

                        if (refresh) {
                            view.renderComments(CommentListData.from(it), true)
                        } else {
                            view.render(CommentListData.from(it))
                        }
                    },
                    onError = {
                        view.showLoadError(it as StatusRuntimeException)
                    }
                )
        )
    }

    private class BodyLengthValidator : Function<String, Boolean> {
        override fun apply(input: String): Boolean {
            // For example, a 200-character body is valid, while an empty or a 201-character body
            // is not.
            return input.isNotEmpty() && input.length <= 200
        }
    }

    companion object
}
