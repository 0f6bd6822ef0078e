package jp.co.obnoto.mangapark.ui.search.result.category

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the observer once the effect leaves the composition
internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Detaches the observer from the same owner it was added to, so no later lifecycle events
     * reach the view model.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
