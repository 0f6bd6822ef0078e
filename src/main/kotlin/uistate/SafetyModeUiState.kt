/*
 * Holds one screen's load status, safety mode and error; by default the status is idle and neither
 * of the others is set.
 */
package uistate

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.LoadingState
import settings.SafetyMode

data class SafetyModeUiState(
    val loadStatus: LoadingState = LoadingState.Idle,
    val safetyMode: SafetyMode? = null,
    val error: ApiError? = null
)
