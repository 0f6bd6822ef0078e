/*
 * Sends a usage tracking event each time an observed lifecycle resumes, and emits a Show event for
 * the how-to-use screen when asked.
 */
package jp.co.obnoto.mangapark.ui.setting.howtouse

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tracking.Tracker
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import tracking.track

class HowToUseViewModel(
    private val tracker: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    private val mutableState = MutableLiveData<SpecialEvent<HowToUseEvent>>()
    val state: LiveData<SpecialEvent<HowToUseEvent>> get() = mutableState

    /**
     * Runs only while this view model is registered as an observer on a lifecycle.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        tracker.track(Tracker.Category.USAGE)
    }

    fun showHowToUse() {
        // A new SpecialEvent is created on each call, so repeated calls post a fresh event each
        // time.
        mutableState.value = SpecialEvent(HowToUseEvent.Show)
    }
}
