/*
 * Holds one action stream that lets the history screens ask for the default action, with each
 * request wrapped in an Event and posted from any thread.
 */
package jp.co.obnoto.mangapark.ui.history

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.co.obnoto.mangapark.domain.common.Event

class HistoryViewModel : ViewModel(), LifecycleObserver {

    private val mutableActions = MutableLiveData<Event<HistoryUiAction>>()
    val actions: LiveData<Event<HistoryUiAction>> get() = mutableActions

    fun requestDefaultAction() {
        mutableActions.postValue(Event(HistoryUiAction.RequestDefaultAction))
    }
}
