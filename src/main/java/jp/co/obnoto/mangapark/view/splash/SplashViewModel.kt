/*
 * Runs the splash screen's startup sequence and reports each outcome as one navigation event,
 * alongside a loading state. Creating the view model starts device registration in a coroutine. On
 * success it either shows an announcement or runs an Rx first-launch check that picks tutorial or
 * home. On failure it either fetches maintenance details or posts a retryable error. The launch
 * URI is only used if it is set before the first-launch check finishes.
 */
package jp.co.obnoto.mangapark.view.splash

import android.net.Uri

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.launch

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Announcement
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.domain.usecase.IsFirstLaunchUseCase
import jp.co.obnoto.mangapark.domain.usecase.FetchMaintenanceDetailUseCase
import jp.co.obnoto.mangapark.core.domain.usecase.RegisterDeviceUseCase
import jp.co.obnoto.mangapark.core.common.Event
import jp.co.obnoto.mangapark.core.common.Result
import logging.Logger as AppLog
import jp.co.obnoto.mangapark.view.common.LoadingState

class SplashViewModel(
    private val isFirstLaunchUseCase: IsFirstLaunchUseCase,
    private val fetchMaintenanceDetailUseCase: FetchMaintenanceDetailUseCase,
    private val registerDeviceUseCase: RegisterDeviceUseCase
) : ViewModel(), LifecycleObserver {

    /**
     * Set through postValue, so any thread may update it; an IdleState quickly followed by Done
     * can reach observers as Done alone.
     */
    private val mutableLoadingState = MutableLiveData<LoadingState>()
    val loadingState: LiveData<LoadingState>
        get() = mutableLoadingState
    /**
     * Every outcome of the sequence, including errors and maintenance, goes out through this
     * single stream as a SplashNavigation wrapped in Event.
     */
    private val mutableNavigation = MutableLiveData<Event<SplashNavigation>>()
    val navigationEvents: LiveData<Event<SplashNavigation>>
        get() = mutableNavigation
    /**
     * Collects the subscriptions made by the maintenance fetch and the first-launch check.
     */
    private val disposables = CompositeDisposable()
    /**
     * Null until setLaunchUri is called. It is read only when the first-launch check chooses Home.
     */
    private var launchUri: Uri? = null

    /**
     * Startup begins as soon as the view model is built, without waiting for any call from the
     * screen.
     */
    init {
        listenForFirstLaunch()
    }

    private fun emitStart() {
        mutableNavigation.postValue(Event(SplashNavigation.Start))
    }

    //メンテナンス時のメンテナンス詳細取得
    private fun loadMaintenanceDetail() {
        // Reached only when registration fails with maintenance. Both paths end as a Failure
        // event: success carries the fetched title and message, and an error carries nulls.
        fetchMaintenanceDetailUseCase
            .execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mutableLoadingState.postValue(LoadingState.IdleState) }
            .doFinally(Action { mutableLoadingState.postValue(LoadingState.Done) })
            .subscribeBy(
                onSuccess = {
                    postFailure(it.title, it.message)
                },
                onError = {
                    postFailure()
                }
            )
            .addTo(disposables)
    }

    /**
     * A true result sends Tutorial; false sends Home with whatever launchUri holds at that moment.
     */
    private fun checkFirstLaunch() {
        isFirstLaunchUseCase
            .execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mutableLoadingState.postValue(LoadingState.IdleState) }
            .doFinally(Action { mutableLoadingState.postValue(LoadingState.Done) })
            .subscribeBy(
                onSuccess = {
                    if (it) {
                        mutableNavigation.postValue(Event(SplashNavigation.Tutorial))
                    } else {
                        mutableNavigation.postValue(
                            Event(
                                SplashNavigation.Home(launchUri)
                            )
                        )
                    }
                },
                onError = {
                    (it as? ApiError)?.let { error ->
                        error.setRetryAction {
                            // 初回起動確認flagの結果取得に失敗した場合はflag取得からリトライ
                            checkFirstLaunch()
                        }
                        postError(error)
                    }
                    AppLog.log(it)
                }
            )
            .addTo(disposables)
    }


    /**
     * Each call starts a new registration coroutine, whether from init, a retry action or
     * restartFirstLaunchListener.
     */
    private fun listenForFirstLaunch() {
        mutableLoadingState.postValue(LoadingState.IdleState)
        viewModelScope.launch {
            val result = registerDeviceUseCase.execute()
            when (result) {
                is Result.Success -> {
                    val data = HeaderViewData.from(result.value)
                    // Both the flag and a non-null announcement are needed. A flag set with a null
                    // announcement falls through to the first-launch check.
                    if (data.hasAnnouncement && data.announcement != null) {
                        data.announcement?.let {
                            postNotice(it)
                        }
                    } else {
                        checkFirstLaunch()
                    }
                }
                is Result.Failure -> {
                    when (val error = result.error) {
                        is ApiError.Maintenance -> {
                            //端末登録でmaintenance時は、メンテナンス詳細を取得しに行く
                            loadMaintenanceDetail()
                        }
                        else -> {
                            // The retry for non-maintenance failures restarts the whole sequence
                            // from device registration.
                            error.setRetryAction {
                                listenForFirstLaunch()
                            }
                            postError(error)
                        }
                    }
                    AppLog.log(result.error)
                }
            }
            // Posted after every branch, including those that only started an Rx step, which posts
            // its own loading states.
            mutableLoadingState.postValue(LoadingState.Done)
        }
    }


    /**
     * Both user actions lead to the same Start event.
     */
    fun onNavigateClicked() {
        emitStart()
    }

    fun onRetryClicked() {
        emitStart()
    }

    /**
     * Reruns the sequence from device registration, for example after the screen handles an error.
     */
    fun restartFirstLaunchListener() {
        listenForFirstLaunch()
    }

    private fun postError(error: ApiError) {
        mutableNavigation.postValue(
            Event(SplashNavigation.Error(error))
        )
    }

    private fun postNotice(notice: Announcement) {
        mutableNavigation.postValue(
            Event(SplashNavigation.Notice(notice))
        )
    }

    /**
     * Only stores the value; it neither restarts the sequence nor re-sends Home.
     */
    fun setLaunchUri(uri: Uri?) {
        launchUri = uri
    }

    /**
     * The null defaults let the maintenance-fetch error path post a Failure with no title or
     * message.
     */
    private fun postFailure(title: String? = null, message: String? = null) {
        mutableNavigation.postValue(
            Event(
                SplashNavigation.Failure(title, message)
            )
        )
    }
}
