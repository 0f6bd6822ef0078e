/*
 * Lifecycle observer that calls the view model's onResume on each ON_RESUME event and ignores
 * every other event. It takes effect only while it is registered on an owner.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ResumeObserver(
    private val model: SettingTopViewModel
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            model.onResume()
        }
    }
}
