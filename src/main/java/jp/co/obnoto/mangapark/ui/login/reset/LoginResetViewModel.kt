/*
 * Holds the password-reset form state in one MutableStateFlow exposed read-only as uiState.
 * updateEmail stores the typed text, and resetPassword sends the stored email to the use case and
 * records the outcome in that same state. Success adds an EmailChangeMessage and failure a
 * FormError. Each carries an onDismiss that clears only its own field.
 */
package jp.co.obnoto.mangapark.ui.login.reset

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.ResetPasswordUseCase
import gg.EmailChangeMessage
import gg.FormError
import gg.LoginResetUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.ApiResult

class LoginResetViewModel(
    private val resetPasswordUseCase: ResetPasswordUseCase,
) : ViewModel(), DefaultLifecycleObserver {
    private val mutableUiState = MutableStateFlow(LoginResetUiState())
    val uiState = mutableUiState.asStateFlow()

    fun updateEmail(inputEmailText: String) {
        mutableUiState.update { it.copy(email = inputEmailText) }
    }

    fun resetPassword() {
        // Set synchronously, before launch, so the status changes as soon as resetPassword is
        // called, ahead of the coroutine starting.
        mutableUiState.update { it.copy(loadStatus = LoadStatus.Idle) }

        viewModelScope.launch {
            // Read from the current state when the coroutine runs, so it is whatever updateEmail
            // last stored. No check on its content is made here.
            val email = mutableUiState.value.email
            when (val response = resetPasswordUseCase.execute(email)) {
                is ApiResult.ApiResultSuccess -> {
                    // The dismiss lambda updates from latestValue, the state at dismiss time, not
                    // the snapshot in this update. Changes made in between, such as new email
                    // text, are therefore kept.
                    mutableUiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            emailChangeMessage =
                                EmailChangeMessage(
                                    onDismiss = {
                                        mutableUiState.update { latestValue ->
                                            latestValue.copy(emailChangeMessage = null)
                                        }
                                    },
                                ),
                        )
                    }
                }

                is ApiResult.ApiResultFailure -> {
                    // Unlike the success branch, this one keeps the full response.error as the
                    // message, and loadStatus returns to Loaded on both paths.
                    mutableUiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            formError =
                                FormError(
                                    message = response.error,
                                    onDismiss = {
                                        mutableUiState.update { latestValue ->
                                            latestValue.copy(formError = null)
                                        }
                                    },
                                ),
                        )
                    }
                }
            }
        }
    }
}
