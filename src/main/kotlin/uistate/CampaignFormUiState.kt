package uistate

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.LoadingState

/** The campaign form page: its URL with the user id filled in, or the error loading the id ended with. */
data class CampaignFormUiState(
    val loadStatus: LoadingState = LoadingState.Idle,
    val url: String? = null,
    val error: ApiError? = null
)
