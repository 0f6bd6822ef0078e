/*
 * Drives a history list screen: the operation mode picks which use case loads the title list. The
 * results are published through LiveData for the list, a loading state, a nullable error and
 * one-shot events. Setting the mode triggers a load through the mediator source. Refresh and the
 * two delete methods reuse the same loader, and the delete methods reload only after their use
 * case succeeds. Each load posts its starting state first and Done once its coroutine finishes.
 */
package jp.co.obnoto.mangapark.ui.history

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.history.OperationMode
import jp.co.obnoto.mangapark.domain.common.Event
import jp.co.obnoto.mangapark.domain.common.Result
import jp.co.obnoto.mangapark.domain.usecase.bookmark.BookmarkUseCase
import jp.co.obnoto.mangapark.domain.usecase.history.GetHistoryIndexByBookmarkUseCase
import jp.co.obnoto.mangapark.domain.usecase.history.GetHistoryIndexByLastReadUseCase
import jp.co.obnoto.mangapark.domain.usecase.history.HideReadLogUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch
import timber.log.Timber

class HistoryPageViewModel(
    private val getHistoryIndexByBookmarkUseCase: GetHistoryIndexByBookmarkUseCase,
    private val getHistoryIndexByLastReadUseCase: GetHistoryIndexByLastReadUseCase,
    private val bookmarkUseCase: BookmarkUseCase,
    private val hideReadLogUseCase: HideReadLogUseCase,
) : ViewModel(), LifecycleObserver {

    /**
     * A mediator so it can watch the mode LiveData; its values come only from the loader posting
     * results, never from the mode source itself.
     */
    private val historyList = MediatorLiveData<List<TitleIndex>>()
    private val mutableRefreshState = MutableLiveData<LoadingState>()
    private val mutableActions = MutableLiveData<Event<HistoryEvent>>()
    /**
     * Reset to null after a successful load so an earlier error is not shown again.
     */
    private val mutableMessage = MutableLiveData<ApiError?>()
    private val mutableOperationMode = MutableLiveData<OperationMode>()
    val history: LiveData<List<TitleIndex>> = historyList
    val refreshState: LiveData<LoadingState> get() = mutableRefreshState
    val actions: LiveData<Event<HistoryEvent>> get() = mutableActions
    val message: LiveData<ApiError?> get() = mutableMessage

    /**
     * MediatorLiveData only observes its sources while history has an active observer, so a mode
     * set before the screen observes is loaded once it does.
     */
    init {
        // Reload the history whenever the operation mode changes.
        historyList.addSource(mutableOperationMode) { mode ->
            listenForHistory(mode, false)
        }
    }

    /**
     * Does nothing until setOperationMode has been called at least once, because the mode LiveData
     * starts with no value.
     */
    fun refresh(showLoading: Boolean = false) {
        mutableOperationMode.value?.let {
            listenForHistory(it, showLoading)
        }
    }

    fun onGenreSelected(titleGenre: TitleGenre, position: Int) {
        mutableActions.postValue(Event(HistoryEvent.GenreSelected(titleGenre, position)))
    }

    /**
     * Uses setValue, so it must run on the main thread; setting the same mode again still reloads,
     * since LiveData emits equal values too.
     */
    fun setOperationMode(operationMode: OperationMode) {
        mutableOperationMode.value = operationMode
    }

    fun postBookmarkOperation(index: Int, operationMode: OperationMode) {
        mutableActions.postValue(Event(HistoryEvent.BookmarkOperation(index, operationMode)))
    }

    /**
     * showLoading only chooses LoadingStarted or IdleState as the first state; the final state is
     * Done whether the load succeeds or fails.
     */
    private fun listenForHistory(mode: OperationMode, showLoading: Boolean) {
        mutableRefreshState.postValue(
            when (showLoading) {
                true -> LoadingState.LoadingStarted
                false -> LoadingState.IdleState
            }
        )
        viewModelScope.launch {
            // Any mode other than BOOKMARK loads the last-read history.
            val result = when (mode) {
                OperationMode.BOOKMARK -> getHistoryIndexByBookmarkUseCase.execute()
                else -> getHistoryIndexByLastReadUseCase.execute()
            }
            when (result) {
                is Result.Success -> {
                    historyList.postValue(result.value)
                    mutableMessage.postValue(null)
                }
                is Result.Failure -> {
                    // On failure the list is emptied instead of keeping old items, and the error
                    // goes to message.
                    historyList.postValue(emptyList())
                    mutableMessage.postValue(result.value)
                }
            }
            mutableRefreshState.postValue(LoadingState.Done)
        }
    }

    /**
     * Hides the read log of one title by passing its id as a one-element list, then reloads using
     * the mode given here rather than the stored one.
     */
    fun onReadLogDeleteAndRefresh(
        titleId: Int,
        operationMode: OperationMode,
        showLoading: Boolean = false
    ) {
        mutableRefreshState.postValue(
            when (showLoading) {
                true -> LoadingState.LoadingStarted
                false -> LoadingState.IdleState
            }
        )
        viewModelScope.launch {
            when (val result = hideReadLogUseCase.execute(listOf(titleId))) {
                is Result.Success -> {
                    Timber.d("リストから削除")
                    // Reloads without a loading indicator; the reload posts its own refresh
                    // states.
                    listenForHistory(operationMode, false)
                }
                is Result.Failure -> {
                    // On failure the current list is left as is and only the error is published.
                    mutableMessage.postValue(result.value)
                }
            }
            mutableRefreshState.postValue(LoadingState.Done)
        }
    }

    /**
     * Same flow as onReadLogDeleteAndRefresh, but it passes the title id to bookmarkUseCase before
     * reloading.
     */
    fun onBookmarkDeleteAndRefresh(
        titleId: Int,
        operationMode: OperationMode,
        showLoading: Boolean = false
    ) {
        mutableRefreshState.postValue(
            when (showLoading) {
                true -> LoadingState.LoadingStarted
                false -> LoadingState.IdleState
            }
        )
        viewModelScope.launch {
            when (val result = bookmarkUseCase.execute(titleId)) {
                is Result.Success -> {
                    Timber.d("お気に入りを削除しました。")
                    listenForHistory(operationMode, false)
                }
                is Result.Failure -> {
                    mutableMessage.postValue(result.value)
                }
            }
            mutableRefreshState.postValue(LoadingState.Done)
        }
    }
}
