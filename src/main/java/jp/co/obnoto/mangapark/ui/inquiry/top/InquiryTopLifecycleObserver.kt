package jp.co.obnoto.mangapark.ui.inquiry.top

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class InquiryTopLifecycleObserver(
    private val model: InquiryTopViewModel,
) : LifecycleEventObserver {
    /**
     * Only ON_RESUME reaches the model (it tracks the screen), so it runs on first display and on
     * every return to the foreground; all other events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                model.trackEvent()
            }
            else -> {}
        }
    }
}
