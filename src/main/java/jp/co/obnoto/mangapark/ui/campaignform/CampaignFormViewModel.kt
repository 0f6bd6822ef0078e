/*
 * Builds the campaign form URL shown by the UI by fetching the user id through GetUserIdUseCase
 * and substituting it into the url entry from SavedStateHandle. State is exposed as one StateFlow
 * of CampaignFormUiState, and every change goes through copy, so fields not named keep their
 * previous values.
 */
package jp.co.obnoto.mangapark.ui.campaignform

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.ApiResult
import uistate.CampaignFormUiState
import usecase.GetUserIdUseCase

class CampaignFormViewModel(
    savedStateHandle: SavedStateHandle,
    private val getUserIdUseCase: GetUserIdUseCase
) : ViewModel() {

    private val _state = MutableStateFlow(CampaignFormUiState())
    val uiState = _state.asStateFlow()

    /**
     * Declared before init, so it is read, or throws IllegalArgumentException when absent, before
     * loadUserId first runs.
     */
    private val url: String = requireNotNull(savedStateHandle["url"])

    init {
        loadUserId()
    }

    fun loadUserId() {
        viewModelScope.launch {
            // Every call, including a retry, first resets loadStatus to Idle until the result
            // arrives.
            _state.update {
                it.copy(loadStatus = LoadStatus.Idle)
            }

            // Both branches end with loadStatus Loaded, so Loaded alone does not distinguish
            // success from failure.
            when (val result = getUserIdUseCase()) {
                is ApiResult.Success -> {
                    // Fill the "user_id" placeholder of the form URL with the actual id
                    val url = this@CampaignFormViewModel.url.replace("user_id", result.value.userId.toString())
                    // replace substitutes every occurrence of the placeholder, not just the first.
                    _state.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            url = url
                        )
                    }
                }
                is ApiResult.Failure -> {
                    // On failure url keeps whatever value it held before, and only error and
                    // loadStatus change.
                    _state.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }
        }
    }

    companion object
}
