/*
 * The service is bound in-process: a client takes it from LocalBinder and sets listener, which
 * receives every callback on the main thread. load stores the episode list and moves to the
 * starting index. prepare and play then work on the track at index, and skip moves and plays. The
 * ExoPlayer is created lazily on first use. The state field drives a once-a-second progress loop
 * on the main handler that runs only while PLAYING.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter

/**
 * Plays a radio or voice-drama title's episodes through ExoPlayer, one at a time from the episode
 * the player opened; a locked episode is not played (the player is told it is not purchased). While
 * playing it reports the position each second; the now-playing notification shows on request.
 */
class RadioPlaybackService : Service() {

    interface Listener {
        fun onLoaded(radioPlayer: RadioPlayer, chapter: Chapter)
        fun onStateChanged(state: RadioPlaybackState)
        fun onProgress(positionSeconds: Int, durationSeconds: Int)
        fun onError(error: RadioPlayerError)
    }

    inner class LocalBinder : Binder() {
        val service: RadioPlaybackService get() = this@RadioPlaybackService
    }

    var listener: Listener? = null
    private val binder = LocalBinder()
    /**
     * Progress reports are posted to the main looper, so listener callbacks from the loop run on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: SimpleExoPlayer? = null
    private var radioPlayer: RadioPlayer? = null
    /**
     * -1 until a load succeeds; at -1 the getOrNull lookups give null, so prepare, play and
     * notifications do nothing.
     */
    private var index = -1
    private var state = RadioPlaybackState.NONE

    /**
     * Each run reports once and reschedules itself one second later only while PLAYING; any other
     * state ends the loop after that final report.
     */
    private val progress = object : Runnable {
        override fun run() {
            reportProgress()
            if (state == RadioPlaybackState.PLAYING) handler.postDelayed(this, 1000L)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Reaching the end stops playback and also reports Stopped through onError, so
            // listeners learn of the end through the error callback.
            if (playbackState == Player.STATE_ENDED) {
                setState(RadioPlaybackState.STOPPED)
                listener?.onError(RadioPlayerError.Stopped)
            }
        }

        // Any playback failure is reported as NetworkError, whatever its cause, after the state
        // moves to STOPPED.
        override fun onPlayerError(error: ExoPlaybackException) {
            setState(RadioPlaybackState.STOPPED)
            listener?.onError(RadioPlayerError.NetworkError)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The loop is cancelled before the player is released, so a pending run cannot report from a
     * released player; the notification is taken down too.
     */
    override fun onDestroy() {
        handler.removeCallbacks(progress)
        player?.release()
        player = null
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    /**
     * Builds the player on first call and attaches the listener once; later calls return the same
     * instance until onDestroy clears it.
     */
    private fun player(): SimpleExoPlayer =
        player ?: SimpleExoPlayer.Builder(this).build().also {
            it.addListener(playerListener)
            player = it
        }

    /**
     * The listener hears the new state before the loop is touched.
     */
    private fun setState(newState: RadioPlaybackState) {
        state = newState
        listener?.onStateChanged(newState)
        // Removing before posting keeps at most one loop queued, even when PLAYING is set twice in
        // a row.
        handler.removeCallbacks(progress)
        if (newState == RadioPlaybackState.PLAYING) handler.post(progress)
    }

    private fun reportProgress() {
        val player = player ?: return
        // An unknown duration reports as 0; a known one is cut to whole seconds, so 125,500 ms
        // reports 125 and a position of 999 ms reports 0.
        val duration = if (player.duration == C.TIME_UNSET) 0 else (player.duration / 1000).toInt()
        listener?.onProgress((player.currentPosition / 1000).toInt(), duration)
    }

    /** Takes the title's episodes, positioned on the player's episode; the one playing stops. */
    fun load(radioPlayer: RadioPlayer) {
        this.radioPlayer = radioPlayer
        moveTo(radioPlayer.index)
    }

    /**
     * An index outside the list leaves everything unchanged, including the current index.
     */
    private fun moveTo(newIndex: Int) {
        val radioPlayer = radioPlayer ?: return
        val track = radioPlayer.tracks.getOrNull(newIndex) ?: return
        index = newIndex
        // Stop and clear come before the new track is announced, so the next prepare finds no
        // media item and sets the new track's url.
        player().stop()
        player().clearMediaItems()
        listener?.onLoaded(radioPlayer, track.chapter)
        // Listeners see a zeroed position and duration and the NONE state for the new episode
        // before anything plays.
        listener?.onProgress(0, 0)
        setState(RadioPlaybackState.NONE)
    }

    /** Sets the episode's audio up to play, when it is open. */
    fun prepare() {
        // A locked track has an empty url and is never handed to the player.
        val track = radioPlayer?.tracks?.getOrNull(index) ?: return
        if (!track.isOpen) return
        // Each step checks the player's own state, so calling prepare repeatedly does not reload
        // or restart the same item: set media only when none is set, prepare only from idle,
        // rewind only after the end.
        if (player().mediaItemCount == 0) player().setMediaItem(MediaItem.fromUri(track.mediaUrl))
        if (player().playbackState == Player.STATE_IDLE) player().prepare()
        if (player().playbackState == Player.STATE_ENDED) player().seekTo(0)
    }

    fun play() {
        val track = radioPlayer?.tracks?.getOrNull(index) ?: return
        // A locked track plays nothing and reports NotPurchased; the state stays as it was.
        if (!track.isOpen) {
            listener?.onError(RadioPlayerError.NotPurchased)
            return
        }
        prepare()
        // playWhenReady starts playback as soon as the media is ready; the state becomes PLAYING
        // right away, before any buffering ends.
        player().playWhenReady = true
        setState(RadioPlaybackState.PLAYING)
    }

    fun pause() {
        // Only PLAYING can pause, so pausing while NONE, PAUSED or STOPPED changes nothing and
        // calls no listener.
        if (state != RadioPlaybackState.PLAYING) return
        player().playWhenReady = false
        setState(RadioPlaybackState.PAUSED)
    }

    /** Moves to [positionSeconds] in the episode. */
    fun seekTo(positionSeconds: Int) {
        if (index < 0) return
        // Seconds become milliseconds, so 90 seeks to 90,000 ms; the new position is reported at
        // once rather than on the next tick.
        player().seekTo(positionSeconds * 1000L)
        reportProgress()
    }

    /** Moves [delta] episodes on (or back) and plays it when it is open; beyond the ends nothing moves. */
    fun skip(delta: Int) {
        val radioPlayer = radioPlayer ?: return
        // The target must exist: at index 0 a delta of -1 gives -1, getOrNull returns null, and
        // nothing happens; a valid move then plays, which reports NotPurchased if the new track is
        // locked.
        if (radioPlayer.tracks.getOrNull(index + delta) == null) return
        moveTo(index + delta)
        play()
    }

    fun showNotification() {
        val chapter = radioPlayer?.tracks?.getOrNull(index)?.chapter ?: return
        val manager = getSystemService(NotificationManager::class.java)
        // Channels exist only from Android O; creating the same channel id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.radio_player_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(radioPlayer?.title?.name)
            .setContentText(chapter.fullName.trim())
            .setOngoing(state == RadioPlaybackState.PLAYING)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /** Takes the now-playing notification down; what was playing pauses with it. */
    fun hideNotification() {
        // Pausing first means the sound stops together with the notification; if nothing is
        // playing, pause returns without effect.
        pause()
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
    }

    companion object {
        private const val CHANNEL_ID = "radio_player"
        private const val NOTIFICATION_ID = 5100
    }
}
