/*
 * Holds the change-email screen's state in a StateFlow and sends one-shot results through
 * LiveData. The current address is read from the saved-state key "emailAddress" when the object is
 * built. setEmail stores the typed address in the state's email field, and submit reads it from
 * there. submit passes a non-empty value to the update use case in viewModelScope, setting
 * loadStatus to IDLE before the call and LOADED after it. Success posts a Sent event, and failure
 * puts a ConfirmDialogState into the state.
 */
package jp.co.obnoto.mangapark.ui.login.change.email

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import common.LoadStatus
import common.SpecialEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import model.ApiError
import screen.ConfirmDialogState
import screen.LoginChangeEmailState
import usecase.UpdateEmailUseCase

class LoginChangeEmailViewModel(
    savedStateHandle: SavedStateHandle,
    private val updatedEmailUseCase: UpdateEmailUseCase
) : ViewModel() {

    /**
     * requireNotNull throws IllegalArgumentException during construction if the "emailAddress" key
     * is absent or holds null, so navigation must supply it.
     */
    private val email = requireNotNull(savedStateHandle.get<String>("emailAddress"))

    private val mutableState = MutableStateFlow(LoginChangeEmailState(emailAddress = email))
    val state = mutableState.asStateFlow()

    /**
     * postValue hands the event to the main thread, so an observer may see it after the LOADED
     * state update that follows it in the coroutine.
     */
    private val resultLiveData = MutableLiveData<SpecialEvent<EmailChangeMessage>>()
    val result: LiveData<SpecialEvent<EmailChangeMessage>> = resultLiveData

    fun setEmail(email: String) {
        mutableState.update { it.copy(email = email) }
    }

    fun submit() {
        val email = mutableState.value.email

        // An empty entry is ignored silently, with no loadStatus change and no dialog.
        if (email.isNotEmpty()) {
            requestEmailUpdate(email)
        }
    }

    private fun requestEmailUpdate(email: String) {
        mutableState.update { it.copy(loadStatus = LoadStatus.IDLE) }

        viewModelScope.launch {
            when (val result = updatedEmailUseCase.execute(email)) {
                is ApiResult.Success -> {
                    resultLiveData.postValue(SpecialEvent(EmailChangeMessage.Sent))
                    mutableState.update { it.copy(loadStatus = LoadStatus.LOADED) }
                }
                is ApiResult.Failure -> {
                    val error = result.error
                    mutableState.update {
                        it.copy(
                            loadStatus = LoadStatus.LOADED,
                            dialog = ConfirmDialogState(
                                param = error,
                                onClickOK = { submit() },
                                onClickCancel = { mutableState.update { it.copy(dialog = null) } },
                                isShowSkipButton = when (error) {
                                    is ApiError.Field.Length,
                                    is ApiError.Field.Format,
                                    is ApiError.Field.Blank,
                                    is ApiError.Server.Unknown -> false
                                    else -> true
                                }
                            )
                        )
                    }
                }
            }
        }
    }

    companion object
}
