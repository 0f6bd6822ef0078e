package uistate

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.LoadingState
import noveldetail.NovelTitleDetail

/** The novel title detail's screen state (NovelTitleDetailViewModel). */
data class NovelTitleDetailUiState(
    val loadStatus: LoadingState = LoadingState.Idle,
    val detail: NovelTitleDetail? = null,
    val error: ApiError? = null,
    val isBottomSheetVisible: Boolean = false
)
