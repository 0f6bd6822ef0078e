/*
 * Backs a maintenance notice popup: confirm and dismiss become one-off MaintenancePopupState
 * events on popupStateLiveData, and the popup is logged as a screen view on every resume.
 */
package jp.co.obnoto.mangapark.ui.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tracking.AnalyticsEvent
import tracking.Tracker
import tracking.TrackingEvents
import jp.co.obnoto.mangapark.core.common.SpecialEvent

class MaintenancePopupViewModel(
    private val tracker2: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    private val popupState = MutableLiveData<SpecialEvent<MaintenancePopupState>>()
    val popupStateLiveData: LiveData<SpecialEvent<MaintenancePopupState>> = popupState

    fun onConfirm() {
        // The state is emitted before the action is logged. Only confirmation is tracked;
        // onDismiss sends no tracking event.
        popupState.value = SpecialEvent(MaintenancePopupState.Confirmed)
        tracker2.trackAction(TrackingEvents.MaintenanceConfirm)
    }

    fun onDismiss() {
        popupState.value = SpecialEvent(MaintenancePopupState.Dismissed)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        tracker2.trackScreen(AnalyticsEvent.MaintenanceShown)
    }
}
