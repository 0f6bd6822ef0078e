package jp.co.obnoto.mangapark.ui.store.list.unpurchasedupdated

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.view.common.LoadingState

/** A title list's state (the unpurchased-updated list). */
data class TitleListState(
    val loadStatus: LoadingState = LoadingState.Idle,
    val titles: List<TitleIndex> = emptyList(),
    val error: ApiError? = null
)
