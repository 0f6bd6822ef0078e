/*
 * Drives the change-password screen. Setters copy each text field into a LoginChangePasswordState
 * StateFlow, and submit sends the current and new passwords from that state to the update use case
 * in viewModelScope. Failures for the current password or a mismatch appear inline through the
 * state's error field. Success and any other failure are posted as one-shot PasswordChangeMessage
 * events on LiveData. notifyDone posts a Done event on the same LiveData.
 */
package jp.co.obnoto.mangapark.ui.login.change.password

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.data.model.ApiError
import usecase.UpdatePasswordUseCase

class LoginChangePasswordViewModel(
    private val updatePasswordUseCase: UpdatePasswordUseCase
) : ViewModel() {

    private val mutableState = MutableStateFlow(LoginChangePasswordState())
    val state = mutableState.asStateFlow()

    /**
     * Carries Sent, Failed(error) and Done. The request result and notifyDone share this one
     * LiveData, so observers tell the events apart by subtype.
     */
    private val resultLiveData = MutableLiveData<SpecialEvent<PasswordChangeMessage>>()
    val result: LiveData<SpecialEvent<PasswordChangeMessage>> = resultLiveData

    fun setCurrentPassword(currentPassword: String) {
        mutableState.update { it.copy(currentPassword = currentPassword) }
    }

    fun setNewPassword(newPassword: String) {
        mutableState.update { it.copy(newPassword = newPassword) }
    }

    fun setConfirmNewPassword(confirmNewPassword: String) {
        mutableState.update { it.copy(confirmNewPassword = confirmNewPassword) }
    }

    /**
     * A null in either argument ends the call before any state change, so nothing is sent and
     * loadStatus keeps its previous value.
     */
    private fun requestPasswordChange(currentPassword: String?, newPassword: String?) {
        currentPassword ?: return
        newPassword ?: return

        // loadStatus is set before launching, and each branch below sets it to LOADED, so every
        // finished request leaves it LOADED.
        mutableState.update { it.copy(loadStatus = LoadStatus.IDLE) }
        viewModelScope.launch {
            when (val result = updatePasswordUseCase.execute(currentPassword, newPassword)) {
                is ApiResult.Success -> {
                    resultLiveData.postValue(SpecialEvent(PasswordChangeMessage.Sent))
                    mutableState.update { it.copy(loadStatus = LoadStatus.LOADED) }
                }
                is ApiResult.Failure -> {
                    val error = result.error
                    // Only Current and Mismatch map to inline errors. Any other ApiError is
                    // forwarded whole inside a Failed event.
                    when (error) {
                        is ApiError.Field.Current -> mutableState.update {
                            it.copy(
                                loadStatus = LoadStatus.LOADED,
                                error = LoginChangePasswordState.Error.INCORRECT_CURRENT_PASSWORD
                            )
                        }
                        is ApiError.Field.Mismatch -> mutableState.update {
                            it.copy(
                                loadStatus = LoadStatus.LOADED,
                                error = LoginChangePasswordState.Error.DO_NOT_MATCH_NEW_PASSWORD
                            )
                        }
                        else -> {
                            resultLiveData.postValue(SpecialEvent(PasswordChangeMessage.Failed(error)))
                            mutableState.update { it.copy(loadStatus = LoadStatus.LOADED) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts Done apart from any request, so the caller chooses when the flow is finished.
     */
    fun notifyDone() {
        resultLiveData.postValue(SpecialEvent(PasswordChangeMessage.Done))
    }

    /**
     * Reads both passwords from state.value at call time, so values set by the setters just before
     * the call are included.
     */
    fun submit() = requestPasswordChange(state.value.currentPassword, state.value.newPassword)
}
