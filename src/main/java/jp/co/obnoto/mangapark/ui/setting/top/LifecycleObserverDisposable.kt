/*
 * DisposableEffectResult whose dispose removes the stored observer from the owner's lifecycle, so
 * no further events reach it after disposal.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
