/*
 * Backs the profile registration screen. When started it loads the current profile into the view,
 * and when the user registers it sends the chosen sex, age and tags to the repository. Both
 * requests run on the io scheduler and deliver results on the main thread. Each shows the progress
 * indicator from subscription until it ends, and each is kept in one CompositeDisposable that
 * onStop clears. A successful registration records an analytics event, shows a success message and
 * closes the screen, while an incomplete selection only triggers an error message.
 */
package jp.co.obnoto.mangapark.view.settings

import androidx.lifecycle.LifecycleObserver
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.domain.repository.ProfileRepository
import qd.Age
import qd.Sex
import timber.log.Timber
import tracking.Tracker as AnalyticsTracker
import tracking.trackProfileRegistered

class LegacyRegistrationProfilePresenter(private val view: RegistrationProfileView,
                                         private val tracker: AnalyticsTracker,
                                         private val repository: ProfileRepository)
    : RegistrationProfilePresenter,
        LifecycleObserver {

    /**
     * Holds the subscriptions from start and register, so onStop can cancel whichever of them is
     * still running.
     */
    private val disposables = CompositeDisposable()

    /**
     * Runs on every pause, whether or not a request is in flight.
     */
    override fun onPause() {
        view.dismissKeyboard()
    }

    override fun start() {
        repository.fetchProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view.setProgressVisible(true)
                }
                .doFinally {
                    view.setProgressVisible(false)
                }
                .subscribe({
                    Timber.d("onSuccess")

                    view.showProfile(it)
                }, {
                    Timber.d("onError")

                    view.showLoadError(it as StatusRuntimeException)
                })
                .addTo(disposables)
    }

    /**
     * sex and age may be null. The same values go to the repository and, on success, to the
     * tracker, so the tracked event matches what was sent.
     */
    override fun register(sex: Sex?, age: Age?, tags: MutableList<Int>) {
        repository.updateProfile(sex, age, tags)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view.setProgressVisible(true)
                }
                .doFinally {
                    view.setProgressVisible(false)
                }
                .subscribe({
                    Timber.d("onSuccess")

                    // Tracking sits in the success branch only, so a failed update records no
                    // registration.
                    tracker.trackProfileRegistered(sex, age)

                    view.showMessage(R.string.success_register_profile)
                    view.closeScreen()
                }, {
                    Timber.d("onError")

                    view.showUpdateError(it as StatusRuntimeException)
                })
                .addTo(disposables)
    }

    /**
     * Sends no request and only shows the missing-selection error.
     */
    override fun onIncomplete() {
        view.showNonSelectedError()
    }

    override fun onStop() {
        Timber.d("onStop")

        // Hides the indicator directly so it is off once the screen stops, whatever state the
        // cancelled requests were in.
        view.setProgressVisible(false)
        // Clearing cancels running requests but keeps the container usable, so a later start or
        // update after onStop still runs.
        if (!disposables.isDisposed) {
            disposables.clear()
        }
    }
}
