/*
 * Holds the login screen's form input in a state flow and turns user actions into one-shot events
 * for the screen. The setter methods copy typed email and password text into LoginTopState. login
 * and registerWithEmail read those values back, call their use case inside launchWithLoading, and
 * map the ApiResult onto events. Events reach the screen through the event LiveData, each wrapped
 * in SpecialEvent. A registration failure other than the two handled auth errors goes instead to
 * the separate navigation LiveData, carrying the ApiError itself.
 */
package jp.co.obnoto.mangapark.ui.login.top

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.LoginUseCase
import auth.RegisterEmailUseCase
import jp.co.obnoto.mangapark.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.core.common.ApiResult

class LoginTopViewModel(
    private val loginUseCase: LoginUseCase,
    private val registerEmailUseCase: RegisterEmailUseCase,
) : ViewModel(), DefaultLifecycleObserver {

    private val state = MutableStateFlow(LoginTopState())

    val uiState: StateFlow<LoginTopState> = state.asStateFlow()

    /**
     * Most methods write this with postValue. Two posts made before the main thread runs leave
     * only the later value for observers.
     */
    private val mutableEvent = MutableLiveData<SpecialEvent<LoginTopEvent>>()

    val event: LiveData<SpecialEvent<LoginTopEvent>> = mutableEvent

    /**
     * Receives only the ApiError of a failed email registration whose error is neither
     * Unregistered nor Disabled.
     */
    private val mutableNavigation = MutableLiveData<SpecialEvent<ApiError>>()

    val navigation: LiveData<SpecialEvent<ApiError>> = mutableNavigation

    /**
     * ViewModelScope にて local&method scope ローディング中フラグ切り替え付き
     */
    private fun launchWithLoading(block: suspend () -> Unit) = viewModelScope.launch {
        // The status becomes Idle before the block runs and Loaded only after the block returns
        // normally. If the block throws, the Loaded update is skipped.
        state.update { it.copy(loadStatus = LoadStatus.Idle) }
        block()
        state.update { it.copy(loadStatus = LoadStatus.Loaded) }
    }

    fun openTerms() {
        mutableEvent.postValue(
            SpecialEvent(
                LoginTopEvent.OpenWebPage(
                    title = R.string.terms_of_use,
                    url = "https://app.example/webview/terms",
                )
            )
        )
    }

    fun setLoginEmail(loginEmail: String) {
        state.update { it.copy(loginEmail = loginEmail) }
    }

    fun setLoginPassword(loginPassword: String) {
        state.update { it.copy(loginPassword = loginPassword) }
    }

    fun setRegisterEmail(registerEmail: String) {
        state.update { it.copy(registerEmail = registerEmail) }
    }

    fun openFaq() {
        mutableEvent.postValue(
            SpecialEvent(
                LoginTopEvent.OpenWebPage(
                    title = R.string.common_faq,
                    url = "https://app.example/uploaded/faq#27",
                )
            )
        )
    }

    fun openSupport() {
        mutableEvent.postValue(SpecialEvent(LoginTopEvent.OpenSupport))
    }

    fun login() {
        // Returns without launching anything when the state's canLogin flag is false, so the load
        // status does not change either.
        if (!state.value.canLogin) {
            return
        }
        launchWithLoading {
            // Email and password are read when the coroutine runs, not when login was called.
            val result = loginUseCase.execute(state.value.loginEmail, state.value.loginPassword)
            if (result is ApiResult.Success) {
                // The viewModelScope coroutine resumes on the main thread, so setValue is allowed
                // here. Two back-to-back setValue calls each reach an active observer, whereas two
                // postValue calls could collapse into NavigateToHome alone.
                mutableEvent.setValue(SpecialEvent(LoginTopEvent.ShowMessage(R.string.completed)))
                mutableEvent.setValue(SpecialEvent(LoginTopEvent.NavigateToHome))
            } else if (result is ApiResult.Failure) {
                // Every failure, whatever its ApiError, shows the same login error dialog.
                mutableEvent.postValue(
                    SpecialEvent(
                        LoginTopEvent.ShowDialog(
                            title = R.string.login_error_title,
                            message = R.string.login_error_message,
                        )
                    )
                )
            }
        }
    }

    fun navigateToHome() {
        mutableEvent.postValue(SpecialEvent(LoginTopEvent.NavigateToHome))
    }

    fun registerWithEmail() {
        // Returns without launching anything when the state's canRegister flag is false.
        if (!state.value.canRegister) {
            return
        }
        launchWithLoading {
            // The registration email is read from the state at the moment the coroutine runs.
            val result = registerEmailUseCase.execute(state.value.registerEmail)
            if (result is ApiResult.Success) {
                mutableEvent.postValue(SpecialEvent(LoginTopEvent.RegisterEmailSent))
            } else if (result is ApiResult.Failure) {
                // Unregistered and Disabled each get their own message under a shared dialog
                // title. Any other error is forwarded unchanged through navigation.
                when (result.error) {
                    is ApiError.Auth.Unregistered -> {
                        mutableEvent.postValue(
                            SpecialEvent(
                                LoginTopEvent.ShowDialog(
                                    title = R.string.new_register_mail_error_title,
                                    message = R.string.new_register_mail_error_unregistered_message,
                                )
                            )
                        )
                    }
                    is ApiError.Auth.Disabled -> {
                        mutableEvent.postValue(
                            SpecialEvent(
                                LoginTopEvent.ShowDialog(
                                    title = R.string.new_register_mail_error_title,
                                    message = R.string.new_register_mail_error_disabled_message,
                                )
                            )
                        )
                    }
                    else -> {
                        mutableNavigation.postValue(SpecialEvent(result.error))
                    }
                }
            }
        }
    }
}
