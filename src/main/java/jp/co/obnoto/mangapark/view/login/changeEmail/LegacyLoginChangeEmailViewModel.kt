/*
 * ViewModel behind the change-email screen. It keeps the address passed to initialize, takes the
 * new address from the two-way email field, and on save sends it to LegacyUserRepository.
 * Progress, success and close are published as ChangeEmailState events, and an ApiError failure is
 * published on a separate dialog stream. Requests are tracked in a CompositeDisposable that is
 * cleared when the registering lifecycle owner is destroyed.
 */
package jp.co.obnoto.mangapark.view.login.changeEmail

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
import jp.co.obnoto.mangapark.domain.repository.LegacyUserRepository
import timber.log.Timber

class LegacyLoginChangeEmailViewModel(private val legacyUserRepository: LegacyUserRepository) : ViewModel(), LifecycleObserver {
    /**
     * Written only inside this class; outside code sees it through the read-only events property.
     */
    private val mutableEvents = LiveEvent<ChangeEmailState>()
    val events: LiveData<ChangeEmailState> = mutableEvents

    private val mutableDialog = LiveEvent<ApiError>()
    val dialog: LiveData<ApiError> = mutableDialog

    val email = MutableLiveData<String>()

    /**
     * Stays empty until initialize is called; only this class can change it.
     */
    var currentEmailAddress: String = ""
        private set

    private val disposables = CompositeDisposable()

    fun initialize(currentEmailAddress: String) {
        this.currentEmailAddress = currentEmailAddress
    }

    fun onSaveClick() {
        // An unset value is sent as the text "null".
        updateEmail(email.value.toString())
    }

    fun onUpButtonClick() {
        Timber.d("onUpButtonClick")
        close()
    }

    fun onBackPressed() {
        close()
    }

    private fun close() {
        mutableEvents.value = ChangeEmailState.Close
    }

    /**
     * doOnSubscribe runs on the thread that subscribes, which is the UI thread calling
     * onSaveClick, so setting value there is allowed; doFinally runs after observeOn, so
     * HideProgress follows either outcome on the main thread.
     */
    private fun updateEmail(emailAddress: String) {
        legacyUserRepository
            .updateEmailAddress(emailAddress)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                mutableEvents.value = ChangeEmailState.ShowProgress
            }
            .doFinally {
                mutableEvents.value = ChangeEmailState.HideProgress
            }
            .subscribeBy(
                onSuccess = {
                    Timber.d("updateEmail onSuccess")
                    mutableEvents.value = ChangeEmailState.ShowSuccessScreen
                },
                onError = { e ->
                    Timber.d("updateEmail onError: %s", e.message)
                    mutableDialog.value = e as ApiError
                }
            )
            .addTo(disposables)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Clearing cancels a pending update, so no result arrives after the owner is gone.
        disposables.clear()
    }
}
