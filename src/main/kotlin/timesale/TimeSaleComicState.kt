/*
 * Immutable, so each change is made by copy; comics start empty and error starts null.
 */
package timesale

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.view.common.LoadingState

/** The time-sale list's state; the screen reads the load state as [loadingState]. */
data class TimeSaleComicState(
    val status: LoadingState = LoadingState.Idle,
    val comics: List<TitleIndex> = emptyList(),
    val error: ApiError? = null
) {
    /**
     * Reads status on every access, so the two names always agree.
     */
    val loadingState: LoadingState get() = status
}
