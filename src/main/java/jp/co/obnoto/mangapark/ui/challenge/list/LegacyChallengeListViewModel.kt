/*
 * Drives the legacy challenge list screen: it loads the challenge list on the owner's create
 * event, claims rewards for finished challenges, and exposes the results as LiveData for the view.
 * Both network calls run on the io scheduler and deliver on the main thread, toggling loading
 * around each request and adding their subscriptions to one CompositeDisposable that the destroy
 * event clears. Failures are published as an ErrorState carrying the ParkRequest that failed,
 * which the view can hand back to retry to repeat the same call. A successful claim emits a
 * navigation event and then reloads the list.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.common.livedata.LiveEvent
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Challenge
import jp.co.obnoto.mangapark.data.model.ErrorState
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ChallengeListState
import jp.co.obnoto.mangapark.domain.usecase.GetChallengeListUseCase
import jp.co.obnoto.mangapark.domain.usecase.ReceiveChallengeIncentiveUseCase
import timber.log.Timber

class LegacyChallengeListViewModel(
    private val getChallengeListUseCase: GetChallengeListUseCase,
    private val receiveChallengeIncentiveUseCase: ReceiveChallengeIncentiveUseCase
) : ViewModel(), LifecycleObserver {

    private val _loading = LiveEvent<Boolean>()
    val loading: LiveData<Boolean> get() = _loading
    private val _challengeList = MutableLiveData<ChallengeListState>()
    val challengeList: LiveData<ChallengeListState> get() = _challengeList

    private val _navigation = LiveEvent<NavigationEvent>()
    val navigation: LiveData<NavigationEvent> get() = _navigation
    private val _error = LiveEvent<ErrorState>()
    val error: LiveData<ErrorState> get() = _error
    private val _badgeVisible = LiveEvent<Boolean>()
    val badgeVisible: LiveData<Boolean> get() = _badgeVisible

    /**
     * Holds every in-flight subscription; clear() in onDestroy disposes them while leaving the
     * container usable for later additions.
     */
    private val disposable = CompositeDisposable()

    /**
     * badgeVisible must start at false, because updateBadge compares against false and true, so
     * with a null value neither branch would ever fire.
     */
    init {
        _badgeVisible.value = false

        _loading.value = false
    }

    /**
     * Publishes only on a change: starting hidden, count 3 sets true, a later count 5 emits
     * nothing, and count 0 sets false again.
     */
    fun updateBadge(count: Int) {
        Timber.d(count.toString())
        if (count > 0) {
            if (_badgeVisible.value == false) {
                _badgeVisible.value = true
            }
        } else {
            if (_badgeVisible.value == true) {
                _badgeVisible.value = false
            }
        }
    }

    /**
     * Requests are built by the onError handlers below, so each retry repeats the call that
     * failed; any other request type is ignored.
     */
    fun retry(request: ParkRequest) {
        if (request is ParkRequest.GetChallengeRequest) {
            reloadChallenges()
        } else if (request is ParkRequest.ReceiveChallengeIncentiveRequest) {
            receiveIncentive(request.challengeId)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        Timber.d("onCreate")

        reloadChallenges()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        disposable.clear()
    }

    fun navigateBack() {
        _navigation.value = NavigationEvent.Back
    }

    fun openChallengeUrl() {
        _navigation.value = NavigationEvent.OpenUrl("https://site.example/uploaded/challenge/")
    }

    /**
     * An in-progress challenge with a TITLE event opens its chapter for reading, a done challenge
     * claims its reward, and any other status or event type does nothing.
     */
    fun onChallengeClick(challenge: Challenge) {
        when (challenge.status) {
            Challenge.Status.IN_PROGRESS -> {
                if (challenge.event.type == EventType.TITLE) {
                    onReadButtonClick(challenge.event.titleGenre, challenge.event.chapterIndex)
                }
            }
            Challenge.Status.DONE -> {
                receiveIncentive(challenge.id)
            }
            else -> {
            }
        }
    }

    private fun onReadButtonClick(titleGenre: TitleGenre, chapterIndex: Int) {
        Timber.d("onReadButtonClick")

        _navigation.value = NavigationEvent.ReadClick(titleGenre, chapterIndex)
        // leave this screen right after handing off to the title
        _navigation.value = NavigationEvent.Back
    }

    /**
     * observeOn moves results to the main thread, where LiveData values are set; doFinally resets
     * loading after success, error or disposal alike.
     */
    private fun reloadChallenges() {
        getChallengeListUseCase.execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                _loading.value = true
            }
            .doFinally {
                _loading.value = false
            }
            .subscribeBy(
                onSuccess = { state ->
                    _challengeList.value = state
                },
                onError = { throwable ->
                    val request = ParkRequest.GetChallengeRequest
                    _error.value = ErrorState(
                        throwable as ApiError,
                        request
                    )
                }
            ).addTo(disposable)
    }

    /**
     * On success the reward amount goes out as a navigation event and the list is reloaded so the
     * claimed challenge shows its new state; on failure the challenge id is kept in the request so
     * retry can claim it again.
     */
    private fun receiveIncentive(challengeId: Int) {
        receiveChallengeIncentiveUseCase.execute(challengeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                _loading.value = true
            }
            .doFinally {
                _loading.value = false
            }
            .subscribeBy(
                onSuccess = { result ->
                    _navigation.value = NavigationEvent.IncentiveReceived(result.amount)
                    reloadChallenges()
                },
                onError = { throwable ->
                    val request = ParkRequest.ReceiveChallengeIncentiveRequest(challengeId)
                    _error.value = ErrorState(
                        throwable as ApiError,
                        request
                    )
                }
            ).addTo(disposable)
    }

}
