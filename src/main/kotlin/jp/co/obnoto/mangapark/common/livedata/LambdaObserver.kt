/*
 * Since the handled flag lives on the event, two observers of one event share one delivery: only
 * the first gets it.
 */
package jp.co.obnoto.mangapark.common.livedata

import androidx.lifecycle.Observer
import jp.co.obnoto.mangapark.core.common.SpecialEvent

/** Observes one-shot events: [onEvent] gets each event's content once. */
class LambdaObserver<T>(private val onEvent: (T) -> Unit) : Observer<SpecialEvent<T>> {
    override fun onChanged(value: SpecialEvent<T>) {
        value.getContentIfNotHandled()?.let(onEvent)
    }
}
