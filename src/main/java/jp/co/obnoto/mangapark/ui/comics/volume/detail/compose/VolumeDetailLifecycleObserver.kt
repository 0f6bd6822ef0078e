/*
 * Forwards lifecycle start and resume events to the volume detail view model and ignores every
 * other event, including pause, stop and destroy.
 */
package jp.co.obnoto.mangapark.ui.comics.volume.detail.compose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import jp.co.obnoto.mangapark.ui.comics.volume.detail.ComicsVolumeDetailViewModel

internal class VolumeDetailLifecycleObserver(
    private val model: ComicsVolumeDetailViewModel,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Because the screen adds this observer on entering composition, both calls repeat each
        // time the screen returns to the foreground.
        when (event) {
            Lifecycle.Event.ON_START -> {
                model.onStart()
            }

            Lifecycle.Event.ON_RESUME -> {
                model.onResume()
            }

            else -> Unit
        }
    }
}
