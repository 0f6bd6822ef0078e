/*
 * Backs a title's comment screen by loading posts for a title id and sort order and running post,
 * like and ban requests in viewModelScope. titleId and sortType feed titleAndSort, which
 * commentsMediator watches; each change of it reloads the list through listenForPosts with reset
 * set to true. Every request moves postStatus through IdleState or LoadingStarted to Done. A
 * failed write request sends its ApiError, with a retry action attached, as a one-shot errorEvent,
 * and a successful one reloads the list or switches the sort. UI requests such as dialogs,
 * messages and login go out as Event-wrapped CommentAction values.
 */
package jp.co.obnoto.mangapark.ui.manga.comment

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.SortType2
import jp.co.obnoto.mangapark.data.model.remote.comment.CommentModel
import jp.co.obnoto.mangapark.shared.data.prefs.PreferenceStorage
import jp.co.obnoto.mangapark.shared.domain.post.AddPostUseCase
import jp.co.obnoto.mangapark.shared.domain.post.BanPostUseCase
import jp.co.obnoto.mangapark.shared.domain.post.GetPostsUseCase
import jp.co.obnoto.mangapark.shared.domain.post.LikePostUseCase
import jp.co.obnoto.mangapark.shared.result.Event
import jp.co.obnoto.mangapark.shared.result.Result
import jp.co.obnoto.mangapark.util.LiveDataCombiner
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class CommentViewModel(
    private val getPostsUseCase: GetPostsUseCase,
    private val addPostUseCase: AddPostUseCase,
    private val likePostUseCase: LikePostUseCase,
    private val banPostUseCase: BanPostUseCase,
    private val preferenceStorage: PreferenceStorage
) : ViewModel(), LifecycleObserver {
    /**
     * Counts successful loads, not pages; it is never reset, so it equals 1 only right after this
     * ViewModel's first successful load.
     */
    private var page = 0

    private val postStatusLiveData = MutableLiveData<LoadingState>()
    val postStatus: LiveData<LoadingState>
        get() = postStatusLiveData

    private val mutableActionEvents = MutableLiveData<Event<CommentAction>>()
    val actionEvents: LiveData<Event<CommentAction>>
        get() = mutableActionEvents

    private val mutableError = MutableLiveData<ApiError?>()
    val error: LiveData<ApiError?>
        get() = mutableError

    private val mutableErrorEvent = MutableLiveData<Event<ApiError>>()
    val errorEvent: LiveData<Event<ApiError>>
        get() = mutableErrorEvent

    private val titleId = MutableLiveData<Int>()
    private val sortType = MutableLiveData(SortType2.LATEST)

    /**
     * Every change to either the title or the sort reaches the mediator through this combined
     * source.
     */
    private val titleAndSort = LiveDataCombiner.combine(titleId, sortType)

    /**
     * The Boolean is the reset flag: it is true for loads caused by a title or sort change and
     * false by default for reloadComments.
     */
    private val commentsMediator = MediatorLiveData<Pair<CommentModel, Boolean>>()
    val comments: LiveData<Pair<CommentModel, Boolean>>
        get() = commentsMediator

    private val body = MutableLiveData<String>()

    /**
     * Returns an empty string before setBody is first called.
     */
    val postBody: String
        get() = body.value ?: ""

    /**
     * For example, "hello" gives "5 / 200"; the same 200 limit is checked in canPost.
     */
    val bodyCountLabel = body
        .map {
            "${it.length} / 200"
        }

    val canPost = body
        .map {
            // For example, an empty body or one of 201 characters gives false.
            it.isNotEmpty() && it.length <= 200
        }

    private val titleIdValue: Int?
        get() = titleId.value

    init {
        // A MediatorLiveData observes its sources only while it has an active observer, so title
        // or sort changes load posts only while comments is observed.
        commentsMediator.addSource(titleAndSort) { (titleId, sortType) ->
            listenForPosts(titleId, sortType, showLoading = false, reset = true)
        }
    }

    private fun emitLoginRequired() {
        mutableActionEvents.value = Event(CommentAction.LoginRequired)
    }

    // After the first successful load, asks for login at most five times in total.
    private fun incrementPostCountIfBelowLimit() {
        // Later loads skip this block, so at most one prompt is shown per ViewModel.
        if (page == 1) {
            var count = preferenceStorage.postCount
            if (count < 5) {
                emitLoginRequired()
                preferenceStorage.postCount = ++count
            }
        }
    }

    fun setBody(body: String) {
        this.body.value = body
    }

    fun onLoginClicked() {
        emitLoginRequired()
    }

    fun onWriteClicked() {
        mutableActionEvents.value = Event(CommentAction.Write)
    }

    fun onPostClicked() {
        // A null value also stops here; a mapped LiveData has no value until it has an active
        // observer.
        if (canPost.value != true) return
        // Does nothing until setTitleId has been called.
        val titleId = titleIdValue ?: return
        // IdleState rather than LoadingStarted, so no loading indicator is shown for a post.
        postStatusLiveData.postValue(LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = addPostUseCase.addPost(titleId, postBody)) {
                is Result.Failure -> {
                    // A too-frequent post only shows a message and gets no retry action.
                    when (result.error) {
                        is ApiError.TooFrequentPost ->
                            mutableActionEvents.postValue(Event(CommentAction.ShowMessage(R.string.take_time_to_post)))
                        else ->
                            result.error.run {
                                // The retry calls onPostClicked again, which checks canPost again
                                // and sends the current body.
                                setRetryAction(::onPostClicked)
                                mutableErrorEvent.postValue(Event(this))
                            }
                    }
                }
                is Result.Success -> {
                    // Clearing the body sets canPost to false, so the same text cannot be posted
                    // twice.
                    body.value = ""
                    mutableActionEvents.postValue(Event(CommentAction.PostSucceeded))
                    // Setting the sort feeds titleAndSort, which makes the mediator reload the
                    // list from the start with reset set to true.
                    setSortType(SortType2.LATEST)
                }
            }
            postStatusLiveData.postValue(LoadingState.Done)
        }
    }

    fun onSortClicked() {
        (sortType.value ?: return).let {
            mutableActionEvents.value = Event(CommentAction.ShowSortDialog(it))
        }
    }

    fun onDeleteClicked(itemId: Int) {
        // The three confirm actions differ only in their message and this flag, which is true only
        // for hiding.
        ConfirmDialogArgs(R.string.confirm_delete, itemId, false).let {
            mutableActionEvents.value = Event(CommentAction.ShowConfirm(it))
        }
    }

    fun onHideClicked(itemId: Int) {
        ConfirmDialogArgs(R.string.confirm_hide, itemId, true).let {
            mutableActionEvents.value = Event(CommentAction.ShowConfirm(it))
        }
    }

    fun onLikeClicked(itemId: Int) {
        postStatusLiveData.postValue(LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = likePostUseCase.likePost(itemId)) {
                is Result.Failure -> result.error.run {
                    // The retry captures itemId, so retrying likes the same comment.
                    setRetryAction {
                        onLikeClicked(itemId)
                    }
                    mutableErrorEvent.postValue(Event(this))
                }
                is Result.Success -> {
                    // Uses the defaults, so the list reloads with no loading indicator and reset
                    // set to false.
                    reloadComments()
                }
            }
            postStatusLiveData.postValue(LoadingState.Done)
        }
    }

    fun onReportClicked(itemId: Int) {
        ConfirmDialogArgs(R.string.confirm_report, itemId, false).let {
            mutableActionEvents.value = Event(CommentAction.ShowConfirm(it))
        }
    }

    fun setTitleId(id: Int) {
        titleId.value = id
    }

    fun setSortType(sortType: SortType2) {
        this.sortType.value = sortType
    }

    fun reloadComments(showLoading: Boolean = false, reset: Boolean = false) {
        // Does nothing while titleAndSort has no value.
        titleAndSort.value?.let { (titleId, sortType) ->
            listenForPosts(
                titleId,
                sortType,
                showLoading,
                reset
            )
        }
    }

    /**
     * isBan is forwarded unchanged both to banPost and to the retry action.
     */
    fun onBanCommentConfirmPositiveClicked(itemId: Int, isBan: Boolean) {
        postStatusLiveData.postValue(LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = banPostUseCase.banPost(itemId, isBan)) {
                is Result.Failure -> result.error.run {
                    setRetryAction {
                        onBanCommentConfirmPositiveClicked(itemId, isBan)
                    }
                    mutableErrorEvent.postValue(Event(this))
                }
                is Result.Success -> {
                    reloadComments()
                }
            }
            postStatusLiveData.postValue(LoadingState.Done)
        }
    }

    private fun listenForPosts(
        titleId: Int,
        sortType: SortType2,
        showLoading: Boolean,
        reset: Boolean
    ) {
        postStatusLiveData.postValue(
            if (showLoading) LoadingState.LoadingStarted else LoadingState.IdleState
        )
        viewModelScope.launch {
            when (val result = getPostsUseCase.getPosts(titleId, sortType)) {
                is Result.Failure -> mutableError.postValue(result.error)
                is Result.Success -> {
                    // Incremented before the check, so the first success sees page == 1.
                    page += 1
                    incrementPostCountIfBelowLimit()
                    commentsMediator.postValue(Pair(result.value, reset))
                    // A failure leaves the previous comments in place, and a success clears the
                    // error.
                    mutableError.postValue(null)
                }
            }
            postStatusLiveData.postValue(LoadingState.Done)
        }
    }

    companion object
}
