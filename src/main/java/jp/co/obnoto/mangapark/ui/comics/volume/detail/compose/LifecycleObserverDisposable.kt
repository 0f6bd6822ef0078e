/*
 * Adapts observer removal to Compose's disposable effect result, so the effect that added an
 * observer removes it from that same owner on dispose.
 */
package jp.co.obnoto.mangapark.ui.comics.volume.detail.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
): DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
