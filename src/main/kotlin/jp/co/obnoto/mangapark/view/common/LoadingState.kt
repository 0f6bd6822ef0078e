/*
 * Models screen load states as singletons, so equality is identity; the companion names are
 * aliases that return the same objects, so LoadingState.InProgress.isLoading is true.
 */
package jp.co.obnoto.mangapark.view.common

/** Load state of a screen. */
sealed class LoadingState {
    object IdleState : LoadingState()
    object LoadingStarted : LoadingState()
    object Loading : LoadingState()
    object Refreshing : LoadingState()
    object Loaded : LoadingState()
    object Done : LoadingState()

    /**
     * Refreshing counts as refreshing, not as loading; Loaded and Done are neither.
     */
    val isLoading: Boolean get() = this == LoadingStarted || this == Loading
    val isRefreshing: Boolean get() = this == Refreshing

    companion object {
        val Idle: LoadingState get() = IdleState
        val IDLE: LoadingState get() = IdleState
        val InProgress: LoadingState get() = Loading
        val ReloadingState: LoadingState get() = Refreshing
        val LoadedState: LoadingState get() = Loaded
        val LOADED: LoadingState get() = Loaded
    }
}
