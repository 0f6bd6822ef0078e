/*
 * The profile screen's contract in both directions. The view shows progress, messages, the loaded
 * profile and load, update or nothing-selected errors, and can close. The presenter is started,
 * paused and stopped, and registers sex, age and tag ids.
 */
package jp.co.obnoto.mangapark.view.settings

import androidx.annotation.StringRes
import api.proto.profile.ProfileResponse
import io.grpc.StatusRuntimeException

/** What the profile presenter drives on its screen. */
interface RegistrationProfileView {
    fun setProgressVisible(isLoading: Boolean)
    fun showMessage(@StringRes resId: Int)
    fun showProfile(response: ProfileResponse)
    fun showLoadError(exception: StatusRuntimeException)
    fun showUpdateError(exception: StatusRuntimeException)
    fun showNonSelectedError()
    fun closeScreen()
    fun dismissKeyboard()
}

/** The profile screen's calls into its presenter. */
interface RegistrationProfilePresenter {
    fun start()
    fun onPause()
    fun onStop()
    fun onIncomplete()
    fun register(sex: qd.Sex?, age: qd.Age?, tags: MutableList<Int>)
}
