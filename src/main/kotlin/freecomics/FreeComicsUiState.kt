package freecomics

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.response.store.ComicIndexResponse
import jp.co.obnoto.mangapark.view.common.LoadingState

/** The free-comics list's state; the screen reads the list as [content] and the load state as [ranking]. */
data class FreeComicsUiState(
    val loadStatus: LoadingState = LoadingState.Idle,
    val comicIndex: ComicIndexResponse? = null,
    val error: ApiError? = null
) {
    val content: ComicIndexResponse? = comicIndex
    val ranking: LoadingState = loadStatus
}
