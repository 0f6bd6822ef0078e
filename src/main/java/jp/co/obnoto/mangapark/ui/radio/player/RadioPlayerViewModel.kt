/*
 * Drives a radio and voice-drama player screen. Each RadioPlayerRequest written to _request makes
 * the init block fetch that episode with the use case for its genre, and the result lands in
 * contentState. Public actions read the last successful response and then either write a new
 * request (select, skip, purchase, confirmed dialog) or post one-shot events for the view. Play
 * and chapter-jump actions first pass a viewer check on the current request's id. isCommentable
 * and nextRadioAvailableLiveData are derived from the request, the content and the events, and
 * voice-drama views are sent to the tracker after loads and on resume.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest
import jp.co.obnoto.mangapark.data.model.request.RadioPlayerRequest
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.data.model.Chapter.AccessState as ChapterAccessType
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.peekContentIfSuccess
import tracking.VoiceDramaTracking

/**
 * As a DefaultLifecycleObserver it only gets onResume once the screen adds it to a lifecycle;
 * without that, voice-drama views are tracked only after fetches.
 */
class RadioPlayerViewModel(
    private val radioResponseUseCase: RadioResponseUseCase,
    private val dramaResponseUseCase: DramaResponseUseCase,
    private val viewerUseCase: ViewerUseCase,
    private val tracker2: Tracker,
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Set to Idle before each fetch or viewer check and to Loaded when it ends, whether it
     * succeeded or failed.
     */
    private val _loadingState = MutableLiveData<LoadStatus>()
    val loadingState: LiveData<LoadStatus> = _loadingState

    /**
     * Holds failures as well as successes, so every reader goes through peekContentIfSuccess and
     * stops when it yields null.
     */
    private val _contentState = MediatorLiveData<ApiResult<RadioPlayerResponse>>()
    val contentState: LiveData<ApiResult<RadioPlayerResponse>> = _contentState

    /**
     * One-shot messages for the view; each is wrapped in SpecialEvent before posting.
     */
    private val _event = MutableLiveData<SpecialEvent<RadioPlayerEvent>>()
    val event: LiveData<SpecialEvent<RadioPlayerEvent>> = _event

    private val _isOverlayVisible = MutableLiveData(false)
    val isOverlayVisible: LiveData<Boolean> = _isOverlayVisible

    /**
     * The single driver of loading. Writing it, even with an equal value, makes the init source
     * fetch again and resets nextRadioAvailableLiveData.
     */
    private val _request = MutableLiveData<RadioPlayerRequest>()

    // Comments are only available for voice dramas under a character contract.
    val isCommentable = MediatorLiveData<Boolean>().apply {
        // Starts at false, so the null check on the current value below never blocks an update.
        value = false
        // Recomputes only when both a request and a result exist. For example, a VOICE_DRAMA
        // request whose response has isCharacterContract set yields true, while a failed result
        // yields false.
        val update = {
            val commentable = value
            val request = _request.value
            val result = contentState.value

            if (commentable != null && request != null && result != null) {
                value = request.genre == TitleGenre.VOICE_DRAMA &&
                    (result.peekContentIfSuccess()?.isCharacterContract ?: false)
            }
        }

        addSource(_request) { update.invoke() }
        addSource(_contentState) { update.invoke() }
    }.distinctUntilChanged()

    init {
        // RADIO and VOICE_DRAMA requests start a fetch. Any other genre leaves contentState as it
        // was.
        _contentState.addSource(_request) { request ->
            when (request.genre) {
                TitleGenre.RADIO -> fetchRadio(request)
                TitleGenre.VOICE_DRAMA -> fetchVoiceDrama(request)
                else -> Unit
            }
        }
    }

    fun requestComment() {
        // Does nothing until a successful response is loaded. A missing titleId becomes 0.
        val response = _contentState.value?.peekContentIfSuccess() ?: return
        val request = ChapterCommentRequest.VoiceDrama(
            chapterId = response.chapter.id,
            titleId = _request.value?.titleId ?: 0,
            title = response.titleName,
        )
        _event.postValue(SpecialEvent(RadioPlayerEvent.CommentRequest(request)))
    }

    /**
     * Keeps the current titleId and genre, and clears the coming-soon and skip flags, so the new
     * id loads as a plain episode.
     */
    fun selectChapter(id: Int) {
        val response = _contentState.value?.peekContentIfSuccess() ?: return
        val request = RadioPlayerRequest(
            id = id,
            titleId = _request.value?.titleId ?: 0,
            genre = response.genre,
            isCommingSoon = false,
            isSkip = false,
        )
        // Writing the request here is what starts the fetch, through the init source.
        _request.value = request
    }

    fun onPlayClick() {
        // Built as a lambda so it can either run now or travel inside ConfirmCoinConsume for the
        // view to hold.
        val action = {
            checkViewerThen {
                _event.postValue(SpecialEvent(RadioPlayerEvent.PlayStarted))
            }
        }

        // Paid content other than voice dramas asks for confirmation first.
        val chapterAccess =
            _contentState.value?.peekContentIfSuccess()?.chapter?.accessType
        // A missing response counts as not FREE. With no content loaded, a RADIO request still
        // gets the confirmation, while a VOICE_DRAMA request always plays directly.
        if (chapterAccess != ChapterAccessType.FREE && _request.value?.genre != TitleGenre.VOICE_DRAMA) {
            _event.postValue(SpecialEvent(RadioPlayerEvent.ConfirmCoinConsume(action)))
        } else {
            action()
        }
    }

    fun onPurchaseClick() {
        val response = _contentState.value?.peekContentIfSuccess() ?: return
        // Works on the locked chapter rather than the current one, and stops when the response has
        // none.
        val chapter = response.lockedChapter
            ?: return
        // A chapter that is free or already bought needs no coins, so it is loaded at once instead
        // of opening a dialog.
        if (chapter.accessType == ChapterAccessType.FREE || chapter.isPurchased) {
            val request = RadioPlayerRequest(
                id = chapter.id,
                titleId = _request.value?.titleId,
                genre = response.genre,
                isCommingSoon = false,
                isSkip = false,
            )
            _request.value = request
            return
        }

        // The chapter's own genre picks the dialog type. Only the voice-drama variant carries the
        // comment flag and the title data, and any other genre posts nothing.
        val confirm = when (chapter.genre) {
            TitleGenre.RADIO -> {
                CoinConsumeConfirmRequest.Radio(
                    chapter = chapter,
                    timeSale = response.billingItem,
                )
            }
            TitleGenre.VOICE_DRAMA -> {
                CoinConsumeConfirmRequest.VoiceDrama(
                    chapter = chapter,
                    timeSale = response.billingItem,
                    enableComment = response.isCharacterContract,
                    titleId = _request.value?.titleId ?: 0,
                    titleName = response.titleName,
                )
            }
            else -> return
        }
        _event.postValue(SpecialEvent(RadioPlayerEvent.CoinConsume(confirm)))
    }

    fun hideOverlay() {
        // postValue applies the change later on the main thread, so a read straight after this
        // still sees the old value.
        _isOverlayVisible.postValue(false)
    }

    fun showOverlay() {
        _isOverlayVisible.postValue(true)
    }

    /**
     * Same as selectChapter except that isSkip is true; the index is used directly as the request
     * id.
     */
    fun skipToChapter(index: Int) {
        val response = _contentState.value?.peekContentIfSuccess() ?: return
        val request = RadioPlayerRequest(
            id = index,
            titleId = _request.value?.titleId ?: 0,
            genre = response.genre,
            isCommingSoon = false,
            isSkip = true,
        )
        _request.value = request
    }

    fun requestChapterJump(chapterId: Int) {
        val action = {
            checkViewerThen {
                _event.postValue(SpecialEvent(RadioPlayerEvent.ChapterJump(chapterId)))
            }
        }

        // Paid content other than voice dramas asks for confirmation first.
        val chapterAccess =
            _contentState.value?.peekContentIfSuccess()?.chapter?.accessType
        // Same gate as onPlayClick: only non-voice-drama content whose access is not FREE asks for
        // confirmation.
        if (chapterAccess != ChapterAccessType.FREE && _request.value?.genre != TitleGenre.VOICE_DRAMA) {
            _event.postValue(SpecialEvent(RadioPlayerEvent.ConfirmCoinConsume(action)))
        } else {
            action()
        }
    }

    /**
     * Refetches the current request without writing _request again, so isCommentable and
     * nextRadioAvailableLiveData are not reset.
     */
    fun reloadRequest() {
        when (val request = _request.value) {
            null -> Unit
            else -> when (request.genre) {
                TitleGenre.RADIO -> fetchRadio(request)
                TitleGenre.VOICE_DRAMA -> fetchVoiceDrama(request)
                else -> Unit
            }
        }
    }

    /**
     * Replaces the request and so starts a fetch.
     */
    fun setRequest(request: RadioPlayerRequest) {
        _request.value = request
    }

    fun requireViewer(onSuccessAction: () -> Unit) {
        checkViewerThen(callback = onSuccessAction)
    }

    /** Turns true when playback starts (the now-playing panel replaces the next-radio one) and false on a new episode. */
    val nextRadioAvailableLiveData: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        // Any new request hides the next-radio state again, until play has started.
        addSource(_request) { value = false }
        // Observing the event stream means a PlayStarted event posted after a successful viewer
        // check turns this true.
        addSource(_event) { if (it.peekContent() == RadioPlayerEvent.PlayStarted) value = true }
    }

    /**
     * Read on demand from the last successful response, so it is null while loading has failed or
     * not yet finished.
     */
    val nextEvent: RadioNextEvent?
        get() = _contentState.value?.peekContentIfSuccess()?.nextEvent

    fun onBackPressed() {
        _event.postValue(SpecialEvent(RadioPlayerEvent.Finish))
    }

    /** The purchase was confirmed: the episode the purchase button acts on is bought with coins and loaded. */
    fun onDialogConfirmed() {
        val response = _contentState.value?.peekContentIfSuccess() ?: return
        val chapter = response.lockedChapter ?: return
        // Asks for the locked chapter by positional arguments. Writing the request starts its
        // fetch through the init source.
        _request.value = RadioPlayerRequest(chapter.id, response.genre, false, true, _request.value?.titleId)
    }

    /** The dialog's other option leads to the free-coin offers. */
    fun onDialogOptionSelected(requestCode: Int) {
        _event.postValue(SpecialEvent(RadioPlayerEvent.OpenSkyflag))
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Sends the voice-drama view again each time the screen resumes, on top of the send after
        // each successful fetch.
        trackVoiceDramaViewIfNeeded()
    }

    private fun fetchRadio(request: RadioPlayerRequest) {
        _loadingState.postValue(LoadStatus.Idle)

        viewModelScope.launch {
            // Runs in viewModelScope, so the work is cancelled when the ViewModel is cleared.
            val result = radioResponseUseCase.fetch(
                id = request.id,
                isCommingSoon = request.isCommingSoon,
                isSkip = request.isSkip,
                isPurchase = request.isPurchase,
            )

            when (result) {
                is ApiResult.Success -> {
                    _contentState.value = result
                }
                is ApiResult.Failure -> {
                    // Hands the error a lambda that repeats this fetch with the same request, and
                    // the failure is still stored so the view can show it.
                    result.error.retryWith {
                        fetchRadio(request)
                    }
                    _contentState.value = result
                }
            }

            // Posted after contentState has been set, so loading ends only once the new result is
            // in place.
            _loadingState.postValue(LoadStatus.Loaded)
        }
    }

    private fun fetchVoiceDrama(request: RadioPlayerRequest) {
        _loadingState.postValue(LoadStatus.Idle)

        viewModelScope.launch {
            val result = dramaResponseUseCase.fetch(
                id = request.id,
                isFree = request.isCommingSoon,
                isSkip = request.isSkip,
                isPurchase = request.isPurchase,
            )

            when (result) {
                is ApiResult.Success -> {
                    _contentState.value = result
                    // Tracked only on success, when contentState already holds the title name for
                    // the event.
                    trackVoiceDramaViewIfNeeded()
                }
                is ApiResult.Failure -> {
                    result.error.retryWith {
                        fetchVoiceDrama(request)
                    }
                    _contentState.value = result
                }
            }

            _loadingState.postValue(LoadStatus.Loaded)
        }
    }

    // Checks viewer access for the current chapter and runs the callback on success.
    private fun checkViewerThen(callback: () -> Unit) {
        // Without a request there is no id to check, so the callback is silently dropped and no
        // loading state is posted.
        val request = _request.value ?: return
        val id = request.id

        _loadingState.postValue(LoadStatus.Idle)
        viewModelScope.launch {
            when (val result = viewerUseCase.checkViewer(id, true)) {
                is ApiResult.Success -> callback.invoke()
                is ApiResult.Failure -> {
                    // The retry reruns the whole check with the same callback, so a successful
                    // retry still completes the pending play or jump.
                    result.error.retryWith { checkViewerThen(callback) }
                    _event.postValue(SpecialEvent(RadioPlayerEvent.ShowError(result.error)))
                }
            }
            _loadingState.postValue(LoadStatus.Loaded)
        }
    }

    private fun trackVoiceDramaViewIfNeeded() {
        val request = _request.value ?: return
        if (request.genre != TitleGenre.VOICE_DRAMA) {
            return
        }

        // Comes out null when no successful response is loaded, for example on a resume before the
        // first fetch ends.
        val name = contentState.value?.peekContentIfSuccess()?.titleName
        // VoiceDramaTracking.track receives the ids and the name and calls back with them, and the
        // lambda turns them into a VoiceDramaView event where the title id is sent as the
        // character id.
        VoiceDramaTracking.track(request.id, request.titleId, name) { chapterId, titleId, titleName ->
            tracker2.track(
                AnalyticsEvent.VoiceDramaView(
                    characterId = titleId,
                    characterName = titleName,
                    chapterId = chapterId,
                ),
            )
        }
    }
}
