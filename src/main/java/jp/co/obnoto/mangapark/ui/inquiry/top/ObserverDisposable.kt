/*
 * Removes the lifecycle observer once its DisposableEffect leaves composition or restarts.
 */
package jp.co.obnoto.mangapark.ui.inquiry.top

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Pairs with the addObserver call on the same owner.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
