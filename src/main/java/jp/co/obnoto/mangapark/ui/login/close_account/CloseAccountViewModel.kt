/*
 * Drives the close-account screen through one MutableStateFlow exposed read-only as uiState, plus
 * a LiveData for one-off outcomes. showConfirmDialog places a confirm dialog in the state.
 * Confirming it clears that dialog and launches the close-account call. The use case result either
 * emits Completed on message or stores an error dialog whose positive action retries the call.
 */
package jp.co.obnoto.mangapark.ui.login.close_account

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.CloseAccountUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.core.common.ApiResult

class CloseAccountViewModel(
    private val closeAccountUseCase: CloseAccountUseCase,
) : ViewModel(), DefaultLifecycleObserver {
    private val mutableUiState = MutableStateFlow(CloseAccountUiState())
    val uiState = mutableUiState.asStateFlow()

    private val mutableMessage = MutableLiveData<SpecialEvent<CloseAccountEvent>>()
    val message: LiveData<SpecialEvent<CloseAccountEvent>> = mutableMessage

    private fun closeAccount() {
        viewModelScope.launch {
            // loadStatus is set to Idle before the call and to Loaded after either branch, so each
            // attempt is bracketed by this pair of updates.
            mutableUiState.update { it.copy(loadStatus = LoadStatus.Idle) }

            when (val result = closeAccountUseCase.execute()) {
                is ApiResult.ApiResultSuccess -> {
                    // Success goes out on the LiveData rather than into uiState, and no dialog is
                    // changed.
                    mutableMessage.value = SpecialEvent(CloseAccountEvent.Completed)
                }

                is ApiResult.ApiResultFailure -> {
                    // The retry lambda clears the dialog before calling closeAccount again, so a
                    // further failure stores a fresh dialog instead of stacking onto the old one.
                    mutableUiState.update {
                        it.copy(
                            errorDialog =
                                ErrorDialog(
                                    onPositive = { hideDialog(); closeAccount() },
                                    onNegative = { hideDialog() },
                                    title = result.error.title,
                                    message = result.error.message,
                                ),
                        )
                    }
                }
            }

            mutableUiState.update { it.copy(loadStatus = LoadStatus.Loaded) }
        }
    }

    private fun hideDialog() {
        mutableUiState.update { it.copy(errorDialog = null) }
    }

    /**
     * Only clears confirmDialog. Both confirm-dialog buttons call it, so either choice dismisses
     * the dialog, and only the positive one goes on to close the account.
     */
    private fun showLoading() {
        mutableUiState.update {
            it.copy(
                confirmDialog = null,
            )
        }
    }

    fun showConfirmDialog() {
        mutableUiState.update {
            it.copy(
                confirmDialog =
                    ConfirmDialog(
                        onPositive = { showLoading(); closeAccount() },
                        onNegative = { showLoading() },
                    ),
            )
        }
    }
}
