/*
 * Fetches a radio detail for a selected id and exposes it with the loading state, the API error
 * and one-shot Event2 events for the screen. An id set through setSelectedIndex reaches loadRadio
 * via the mediator's source, and reloadRadio repeats the load for the current id. The play, share,
 * purchase and refresh actions only post RadioDetailEvent values. playChapter and shareRadio read
 * the last loaded response and do nothing before one exists.
 */
package jp.co.obnoto.mangapark.ui.radio.detail.radio

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Sns
import jp.co.obnoto.mangapark.data.model.response.radio.RadioDetailResponse
import jp.co.obnoto.mangapark.domain.common.Event2
import jp.co.obnoto.mangapark.domain.common.Result
import jp.co.obnoto.mangapark.domain.usecase.radio.GetDramaResponseUseCase2
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RadioDetailViewModel(
    private val getDramaResponseUseCase: GetDramaResponseUseCase2
) : ViewModel(), LifecycleObserver {

    private val loadingState = MutableLiveData<LoadingState>()
    val loadingStateLive: LiveData<LoadingState> = loadingState

    private val events = MutableLiveData<Event2<RadioDetailEvent>>()
    val eventsLive: LiveData<Event2<RadioDetailEvent>> = events

    private val error = MutableLiveData<ApiError>()
    val errorLive: LiveData<ApiError> = error

    private val radioResponse = MediatorLiveData<RadioDetailResponse>()
    val radioResponseLive: LiveData<RadioDetailResponse> = radioResponse

    /**
     * Starts at -1, so that value also reaches loadRadio once radioResponseLive gains an active
     * observer, and reloadRadio never sees null. radioJob holds the fetch in flight so that a
     * newer load can cancel it.
     */
    private val selectedIndex = MutableLiveData<Int>(-1)
    private var radioJob: Job? = null

    init {
        radioResponse.addSource(selectedIndex) { loadRadio(false, it) }
    }

    fun requestRefresh() {
        events.postValue(Event2(RadioDetailEvent.Refresh))
    }

    fun requestRetry() {
        events.postValue(Event2(RadioDetailEvent.Retry))
    }

    fun shareRadio() {
        val response = radioResponse.value ?: return
        val sns: Sns = response.radio?.sns
                ?: return
        val event = RadioDetailEvent.Share(
            sns = sns
        )
        events.postValue(Event2(event))
    }

    /**
     * The three play entry points differ only in their flags. playRadio sends autoStart false and
     * shownAd false, playRadioAutoStart sets autoStart to true, and playRadioWithAlarm sets
     * shownAd to true.
     */
    fun playRadio(id: Int) {
        postPlayEvent(id, false, false)
    }

    fun playRadioAutoStart(id: Int) {
        postPlayEvent(id, true, false)
    }

    fun playRadioWithAlarm(id: Int) {
        postPlayEvent(id, false, true)
    }

    fun openRadioPurchase(radioId: Int) {
        events.postValue(Event2(RadioDetailEvent.OpenPurchase(radioId)))
    }

    fun setSelectedIndex(dramaId: Int) {
        selectedIndex.value = dramaId
    }

    fun reloadRadio(isUserLoading: Boolean = false) {
        val id = selectedIndex.value ?: return
        loadRadio(isUserLoading, id)
    }

    fun playChapter(chapter: Chapter) {
        val current: RadioDetailResponse = radioResponse.value
                ?: return

        // Example: a non-free chapter with isLocked false posts PlayChapter with shownAd true,
        // along with the current title metadata and chapters. A free chapter, or a locked one,
        // instead posts PlayRadio with autoStart true and shownAd false.
        val isPurchaseRequired = chapter.consumeType != Chapter.AccessLevel.FREE && !chapter.isLocked
        if (isPurchaseRequired) {
            events.postValue(
                    Event2(
                            RadioDetailEvent.PlayChapter(
                                    chapter = chapter,
                                    shownAd = isPurchaseRequired,
                                    titleMetaData = current.titleMetaData,
                                    chapters = current.chapters
                            )
                    )
            )
        } else {
            postPlayEvent(chapter.id, true, false)
        }
    }

    private fun postPlayEvent(dramaId: Int, auto: Boolean, shownAd: Boolean) {
        val event = RadioDetailEvent.PlayRadio(
            radioId = dramaId,
            autoStart = auto,
            shownAd = shownAd
        )
        events.postValue(Event2(event))
    }

    private fun loadRadio(isUserLoading: Boolean, id: Int) {
        val state = if (isUserLoading) {
            LoadingState.LoadingStarted
        } else {
            LoadingState.IdleState
        }
        loadingState.postValue(state)
        // Cancelling the previous fetch stops an older, slower response from overwriting the one
        // for the newer id.
        radioJob?.cancel()
        radioJob = viewModelScope.launch {
            val result = getDramaResponseUseCase.execute(id)
            if (result is Result.Success) {
                // The error is cleared at once while the response is only posted, so observers can
                // see the cleared error before the new response arrives. On failure the old
                // response is kept.
                error.value = null
                radioResponse.postValue(result.value)
            } else if (result is Result.Failure) {
                error.value = result.error
            }
            loadingState.postValue(LoadingState.Done)
        }
    }
}
