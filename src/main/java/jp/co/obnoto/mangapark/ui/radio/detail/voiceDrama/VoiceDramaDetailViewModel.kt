/*
 * Loads the drama response for a chosen chapter index and exposes the loading state, the load
 * error, the response and one-shot UI events as LiveData. Calling setSelectedIndex triggers the
 * mediator source, which starts a load without a loading indicator. refresh repeats the load for
 * the current index and can show loading. Each new load cancels the previous job, so only the
 * latest request posts its result. Navigation and chapter actions only post Event wrappers for the
 * screen to consume.
 */
package jp.co.obnoto.mangapark.ui.radio.detail.voiceDrama

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.response.radio.RadioDramaResponse
import jp.co.obnoto.mangapark.domain.usecase.radio.GetDramaResponseUseCase
import jp.co.obnoto.mangapark.domain.util.Event
import jp.co.obnoto.mangapark.domain.util.Result
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VoiceDramaDetailViewModel(private val getDramaResponseUseCase: GetDramaResponseUseCase) : ViewModel(),
    LifecycleObserver {
    private val mutableViewState = MutableLiveData<LoadingState>()
    val viewState: LiveData<LoadingState> = mutableViewState
    private val mutableEvents = MutableLiveData<Event<VoiceDramaEvent>>()
    val events: LiveData<Event<VoiceDramaEvent>> = mutableEvents
    /**
     * Holds null after a successful load and the ApiError after a failed one.
     */
    private val mutableDramaLoadState = MutableLiveData<ApiError?>()
    val dramaLoadState: LiveData<ApiError?> = mutableDramaLoadState
    /**
     * Being a MediatorLiveData lets index changes drive loads, but a source only fires while this
     * LiveData has an active observer.
     */
    private val mutableDramaResponse = MediatorLiveData<RadioDramaResponse>()
    val dramaResponse: LiveData<RadioDramaResponse> = mutableDramaResponse
    private val mutableChapterIndex = MutableLiveData<Int>()
    /**
     * Kept so that a newer load can cancel one still in flight.
     */
    private var dramaJob: Job? = null

    init {
        mutableDramaResponse.addSource(mutableChapterIndex) { listenForGetDramaResponse(false, it) }
    }

    fun emitBack() {
        mutableEvents.postValue(Event(VoiceDramaEvent.BackEvent))
    }

    fun emitClose() {
        mutableEvents.postValue(Event(VoiceDramaEvent.CloseEvent))
    }

    fun shareSns() {
        // No event is posted before a response has loaded or when it has no sns value.
        dramaResponse.value?.drama?.sns?.let {
            mutableEvents.postValue(
                Event(
                    VoiceDramaEvent.ShareEvent(it)
                )
            )
        }
    }

    fun selectChapter(index: Int) {
        emitChapterAction(index, preview = false, showUnlockDialog = false)
    }

    fun previewChapter(index: Int) {
        emitChapterAction(index, preview = true, showUnlockDialog = false)
    }

    fun showChapterDetail(index: Int) {
        mutableEvents.postValue(
            Event(
                VoiceDramaEvent.ChapterDetailEvent(
                    index
                )
            )
        )
    }

    fun setSelectedIndex(index: Int) {
        mutableChapterIndex.value = index
    }

    fun requestUnlock(index: Int) {
        emitChapterAction(index, preview = false, showUnlockDialog = true)
    }

    fun refresh(showLoading: Boolean = false) {
        // Does nothing until setSelectedIndex has set an index.
        mutableChapterIndex.value?.let { index ->
            listenForGetDramaResponse(showLoading, index)
        }
    }

    fun openChapter(chapter: Chapter) {
        // Does nothing until a response has loaded, because writers and casts come from it.
        dramaResponse.value?.let { dramaResponse ->
            // Non-free chapters need unlocking unless already unlocked
            val requestUnlock = when (chapter.accessLevel) {
                Chapter.AccessLevel.FREE -> false
                else -> !chapter.isUnlocked
            }

            mutableEvents.postValue(
                Event(
                    VoiceDramaEvent.OpenChapterEvent(
                        chapter,
                        requestUnlock = requestUnlock,
                        writers = dramaResponse.writers,
                        casts = dramaResponse.casts
                    )
                )
            )
        }
    }

    private fun emitChapterAction(index: Int, preview: Boolean, showUnlockDialog: Boolean) {
        mutableEvents.postValue(
            Event(
                VoiceDramaEvent.ChapterActionEvent(
                    index,
                    preview,
                    showUnlockDialog
                )
            )
        )
    }

    private fun listenForGetDramaResponse(
        showLoading: Boolean,
        index: Int
    ) {
        mutableViewState.postValue(if (showLoading) LoadingState.LoadingStarted else LoadingState.IdleState)
        // Cancelling keeps a slower, earlier request from overwriting the result for a newer
        // index.
        dramaJob?.cancel()
        dramaJob = viewModelScope.launch {
            when (val response = getDramaResponseUseCase.execute(index)) {
                is Result.Success -> {
                    // The error is set directly because viewModelScope runs on the main thread,
                    // and it is cleared before the new response is posted.
                    mutableDramaLoadState.value = null
                    mutableDramaResponse.postValue(response.value)
                }
                is Result.Failure -> {
                    // On failure the previously loaded response stays in place and only the error
                    // changes.
                    mutableDramaLoadState.value = response.value
                }
            }
            // Reached after both success and failure, so loading ends either way.
            mutableViewState.postValue(LoadingState.Done)
        }
    }
}
