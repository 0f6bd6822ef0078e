/*
 * Lets the view model react whenever the hosting lifecycle resumes; every other event is ignored.
 */
package jp.co.obnoto.mangapark.ui.search.result.category

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Forwards ON_RESUME events to the view model
internal class ResumeObserver(
    private val model: SearchResultByCategoryViewModel
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // Also runs at registration if the owner is already resumed, since addObserver replays
            // events up to the current state.
            Lifecycle.Event.ON_RESUME -> model.onResume()
            else -> Unit
        }
    }
}
