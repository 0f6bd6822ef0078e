/*
 * Playback state types and the client side of the playback service. The connection implements both
 * ServiceConnection and the service's Listener. It registers itself when connected and moves every
 * callback into LiveData, each set with value and so on the main thread. Commands go through the
 * nullable service reference, and most are dropped while it is unbound. Only the loaded player and
 * a play request outlive a missing connection.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.core.common.SpecialEvent

/** Where the playback service is: nothing loaded, playing, paused, or stopped (ended or failed). */
enum class RadioPlaybackState { NONE, PLAYING, PAUSED, STOPPED }

/** What the service told its connection last. */
sealed class RadioServiceEvent {
    object Connected : RadioServiceEvent()
    object Disconnected : RadioServiceEvent()
    data class StateChanged(val state: RadioPlaybackState) : RadioServiceEvent()
}

/**
 * Binds [RadioPlaybackService] and passes the player's commands to it; what the service reports comes
 * back as the state streams. Commands given before the service is connected are kept (the episodes
 * to load, whether to play) and carried out once it is.
 */
class RadioPlayerServiceConnection(private val context: Context) : ServiceConnection, RadioPlaybackService.Listener {

    private val mutablePlayerState = MutableLiveData<RadioPlayer>()
    val playerState: LiveData<RadioPlayer> = mutablePlayerState
    /**
     * Starts at NONE, so observers see a state before the service reports one.
     */
    private val mutablePlaybackState = MutableLiveData(RadioPlaybackState.NONE)
    val playbackState: LiveData<RadioPlaybackState> = mutablePlaybackState
    private val mutableQueueState = MutableLiveData<List<RadioTrack>>()
    val queueState: LiveData<List<RadioTrack>> = mutableQueueState
    /** The position played, in seconds. */
    private val mutableProgressState = MutableLiveData(0)
    val progressState: LiveData<Int> = mutableProgressState
    /**
     * Each error is wrapped in a new SpecialEvent, so two identical errors in a row still arrive
     * as two values.
     */
    private val mutableErrorState = MutableLiveData<SpecialEvent<RadioPlayerError>>()
    val errorState: LiveData<SpecialEvent<RadioPlayerError>> = mutableErrorState
    /** The episode's length in seconds (0 while unknown). */
    private val mutableDurationState = MutableLiveData(0)
    val durationState: LiveData<Int> = mutableDurationState
    private val mutableChapterState = MutableLiveData<Chapter>()
    val chapterState: LiveData<Chapter> = mutableChapterState
    private val mutableServiceEvents = MutableLiveData<RadioServiceEvent>()
    val serviceEvents: LiveData<RadioServiceEvent> = mutableServiceEvents

    private var service: RadioPlaybackService? = null
    /**
     * Holds the result of bindService, so a failed bind leaves it false and a later bind tries
     * again.
     */
    private var bound = false
    /**
     * Kept after loading as well, so every new connection loads the last player again.
     */
    private var pendingPlayer: RadioPlayer? = null
    /**
     * Set only when play is asked with no service; cleared once it runs, or by pause and
     * hideNotification.
     */
    private var playWhenConnected = false

    fun bind() {
        // Calling bind again while bound does nothing, so there is never a second binding.
        if (!bound) bound = context.bindService(Intent(context, RadioPlaybackService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        if (!bound) return
        // The listener is detached before unbinding, so the service no longer reports into this
        // connection.
        service?.listener = null
        service = null
        context.unbindService(this)
        bound = false
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A binder of any other type is ignored, and the connection stays without a service.
        val connected = (binder as? RadioPlaybackService.LocalBinder)?.service ?: return
        service = connected
        connected.listener = this
        mutableServiceEvents.value = RadioServiceEvent.Connected
        // The player is loaded before the held play runs, so play finds the track at the loaded
        // index; a play held with no player loaded finds no track and does nothing.
        pendingPlayer?.let { connected.load(it) }
        if (playWhenConnected) {
            playWhenConnected = false
            connected.play()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Only the reference is dropped; bound stays true, so unbind still releases the binding.
        service = null
        mutableServiceEvents.value = RadioServiceEvent.Disconnected
    }

    fun loadRadioPlayer(radioPlayer: RadioPlayer) {
        // Stored first, so a load made before connecting is carried out in onServiceConnected.
        pendingPlayer = radioPlayer
        service?.load(radioPlayer)
    }

    fun prepare() {
        service?.prepare()
    }

    fun play() {
        // The elvis branch runs only when service is null, because play returns Unit otherwise.
        service?.play() ?: run { playWhenConnected = true }
    }

    fun pause() {
        // Clearing the flag stops a play held from before connection from starting once connected.
        playWhenConnected = false
        service?.pause()
    }

    fun skipNext() {
        service?.skip(1)
    }

    fun skipPrevious() {
        service?.skip(-1)
    }

    /** Moves to [position] seconds. */
    fun seekTo(position: Int) {
        service?.seekTo(position)
    }

    fun showNotification() {
        service?.showNotification()
    }

    fun hideNotification() {
        // Like pause, this cancels a held play as well as pausing the service.
        playWhenConnected = false
        service?.hideNotification()
    }

    // RadioPlaybackService.Listener: the service calls these on the main thread.

    override fun onLoaded(radioPlayer: RadioPlayer, chapter: Chapter) {
        // The player, its track list and the current chapter are updated together for each load.
        mutablePlayerState.value = radioPlayer
        mutableQueueState.value = radioPlayer.tracks
        mutableChapterState.value = chapter
    }

    override fun onStateChanged(state: RadioPlaybackState) {
        mutablePlaybackState.value = state
        mutableServiceEvents.value = RadioServiceEvent.StateChanged(state)
    }

    /**
     * Both values come from the same report; before a duration is known the service reports 0.
     */
    override fun onProgress(positionSeconds: Int, durationSeconds: Int) {
        mutableProgressState.value = positionSeconds
        mutableDurationState.value = durationSeconds
    }

    override fun onError(error: RadioPlayerError) {
        mutableErrorState.value = SpecialEvent(error)
    }
}
