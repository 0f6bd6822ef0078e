/*
 * Loads the safety mode setting into a single UI state flow when the view model is created, and
 * saves changes back through the update use case. The loader both fetches the value and sets the
 * load status, so the first load, reset() and enableSafetyMode() share one path that always ends
 * at Loaded. saveSafetyMode() runs at most one update at a time and only changes the state after
 * the update succeeds. trackScreen() reports the screen to the tracker.
 */
package jp.co.obnoto.mangapark.ui.setting.safetymode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.core.common.ApiResult
import settings.GetSafetyModeUseCase
import settings.UpdateSafetyModeUseCase
import tracking.Tracker as ScreenTracker
import tracking.setUserProperties
import tracking.trackScreen
import uistate.SafetyModeUiState

class SafetyModeSettingsViewModel(
    private val getSafetyModeUseCase: GetSafetyModeUseCase,
    private val updateSafetyModeUseCase: UpdateSafetyModeUseCase,
    private val tracker: ScreenTracker
) : ViewModel() {
    /**
     * Every change goes through this private flow with update, and callers only see it through the
     * read-only uiState.
     */
    private val _state: MutableStateFlow<SafetyModeUiState> = MutableStateFlow(SafetyModeUiState())
    val uiState: StateFlow<SafetyModeUiState> = _state.asStateFlow()
    /**
     * Holds the latest save coroutine so that saveSafetyMode can drop a request while an earlier
     * one is still running.
     */
    private var updateJob: Job? = null

    init {
        applySafetyMode()
    }

    /**
     * The flag only picks the first status: true gives Loading and false gives Idle. The fetch
     * runs either way, and both success and failure end at Loaded.
     */
    private fun applySafetyMode(enabled: Boolean = false) {
        viewModelScope.launch {
            _state.update {
                it.copy(loadStatus = if (enabled) LoadStatus.Loading else LoadStatus.Idle)
            }
            when (val result = getSafetyModeUseCase()) {
                is ApiResult.Success -> _state.update {
                    it.copy(loadStatus = LoadStatus.Loaded, safetyMode = result.data)
                }
                is ApiResult.Failure -> _state.update {
                    // On failure the last known safetyMode stays in place and only the error is
                    // set. reset() clears it.
                    it.copy(loadStatus = LoadStatus.Loaded, error = result.error)
                }
            }
        }
    }

    fun reset() {
        // The error is cleared before the reload starts, so an old failure is not shown while the
        // new request runs.
        _state.update { it.copy(error = null) }
        applySafetyMode()
    }

    fun enableSafetyMode() {
        applySafetyMode(true)
    }

    fun trackScreen() {
        tracker.trackScreen(ScreenTracker.Screen.SETTINGS_SAFETY_MODE)
    }

    fun saveSafetyMode(enabled: Boolean) {
        // Ignore requests while a previous update is still running
        val job = updateJob
        // A job that has finished or been cancelled is no longer active, so a new save is allowed
        // once the earlier one is done.
        if (job != null && job.isActive) {
            return
        }

        updateJob = viewModelScope.launch {
            when (updateSafetyModeUseCase(enabled)) {
                is ApiResult.Success -> {
                    // If safetyMode was never loaded it stays null, but the user property below is
                    // still set.
                    _state.update { it.copy(safetyMode = it.safetyMode?.withEnabled(enabled)) }
                    tracker.setUserProperties(
                        listOf(ScreenTracker.UserProperty.BooleanProperty("safety_mode", enabled))
                    )
                }
                is ApiResult.Failure -> Unit
            }
        }
    }
}
