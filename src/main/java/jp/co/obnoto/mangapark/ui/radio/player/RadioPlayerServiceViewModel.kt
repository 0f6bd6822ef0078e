/*
 * Forwards player commands to RadioPlayerServiceConnection and re-exposes that connection's state
 * LiveData to the UI. As a lifecycle observer it binds the service when the owner is created and
 * unbinds it when the owner is destroyed, so it must be added to a lifecycle for binding to
 * happen. From construction until onCleared it listens to the connection's service events and
 * turns each one into a one-shot Changed status.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import jp.co.obnoto.mangapark.core.common.SpecialEvent

open class RadioPlayerServiceViewModel constructor(
    private val serviceConnection: RadioPlayerServiceConnection
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Only onServiceUpdate writes this, and it always posts RadioPlayerServiceStatus.Changed.
     */
    private val mutableStatus = MutableLiveData<SpecialEvent<Any>>()
    val status: LiveData<SpecialEvent<Any>> = mutableStatus

    /**
     * These vals hold the connection's own LiveData references, so observers see its updates
     * directly.
     */
    val playerState = serviceConnection.playerState

    val playbackState = serviceConnection.playbackState

    val queueState = serviceConnection.queueState

    val progressState = serviceConnection.progressState

    val errorState = serviceConnection.errorState

    val durationState = serviceConnection.durationState

    val chapterState = serviceConnection.chapterState

    /**
     * Held in a field so that the same instance can be passed to removeObserver in onCleared.
     */
    private val serviceObserver = Observer<RadioServiceEvent> {
        onServiceUpdate(it)
    }

    init {
        // observeForever has no lifecycle owner, so the listener stays registered until onCleared
        // removes it. It starts at construction, before bind runs.
        serviceConnection.serviceEvents.observeForever(serviceObserver)
    }

    fun startPlayback() {
        // The service is prepared before play is requested.
        serviceConnection.prepare()
        serviceConnection.play()
    }

    fun skipNext() {
        serviceConnection.skipNext()
    }

    fun skipPrevious() {
        serviceConnection.skipPrevious()
    }

    fun seekTo(position: Int) {
        serviceConnection.seekTo(position)
    }

    fun loadRadioPlayer(radioPlayer: RadioPlayer) {
        serviceConnection.loadRadioPlayer(radioPlayer)
    }

    fun pause() {
        serviceConnection.pause()
    }

    fun showNotification() {
        serviceConnection.showNotification()
    }

    /** Takes the now-playing notification down; playback pauses with it. */
    fun hideNotification() {
        serviceConnection.hideNotification()
    }

    override fun onCleared() {
        super.onCleared()
        // Observer removal follows the ViewModel's clearing, while unbind follows the owner's
        // destruction, so the two can happen at different times.
        serviceConnection.serviceEvents.removeObserver(serviceObserver)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        serviceConnection.bind()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        serviceConnection.unbind()
    }

    private fun onServiceUpdate(serviceEvent: RadioServiceEvent) {
        // The event's contents are not read; every service event leads to the same status value.
        mutableStatus.value = SpecialEvent(RadioPlayerServiceStatus.Changed)
    }

    companion object
}
