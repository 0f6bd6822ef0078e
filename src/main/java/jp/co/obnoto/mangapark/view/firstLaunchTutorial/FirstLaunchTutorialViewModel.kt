/*
 * Exposes tutorial page changes as LiveData of SpecialEvent-wrapped states. showIntro and
 * showComplete post through postValue, so they can be called off the main thread; several posts
 * before delivery keep only the last one.
 */
package jp.co.obnoto.mangapark.view.firstLaunchTutorial

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event

class FirstLaunchTutorialViewModel : ViewModel(), LifecycleObserver {
    private val mutableState: MutableLiveData<Event<FirstLaunchTutorialState>> = MutableLiveData()
    val state: LiveData<Event<FirstLaunchTutorialState>> = mutableState

    fun showIntro() {
        mutableState.postValue(Event(FirstLaunchTutorialState.Intro))
    }

    fun showComplete() {
        mutableState.postValue(Event(FirstLaunchTutorialState.Complete))
    }
}
