package uistate

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.LoadingState
import labtitle.LabTitleDetail

/** The lab title detail's screen state. */
data class ViewState(
    val titleDetail: LabTitleDetail? = null,
    val loadStatus: LoadingState = LoadingState.Idle,
    val isProgressVisible: Boolean = false,
    val error: ApiError? = null
)
