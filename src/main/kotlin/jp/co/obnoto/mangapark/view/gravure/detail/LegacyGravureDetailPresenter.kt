/*
 * Drives LegacyGravureDetailView around one ExoPlayer and one Rx chapter request. initialize must
 * run first, because it builds the player and hands it to the view. loadPlaylist, togglePlayback
 * and pause do nothing before initialize and after release. The player listener and the play and
 * pause paths keep the view's play button and thumbnail in step with the player.
 */
package jp.co.obnoto.mangapark.view.gravure.detail

import android.content.Context
import android.view.View
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.repository.grpc.GravureRepository
import jp.co.obnoto.mangapark.view.gravure.detail.LegacyGravureDetailActivity.PlayerButtonState
import jp.co.obnoto.mangapark.view.gravure.detail.LegacyGravureDetailActivity.ScreenMode
import timber.log.Timber

/**
 * Owns the gravure video player: hands it to the view, loads the chapter and its playlist, plays
 * and pauses, and releases it when the screen goes.
 */
class LegacyGravureDetailPresenter(
    private val view: LegacyGravureDetailView,
    private val context: Context,
    private val repository: GravureRepository
) {
    /**
     * Holds the chapter request. clear, unlike dispose, leaves the container usable after release.
     */
    private val disposables = CompositeDisposable()
    /**
     * Null before initialize and after release; every player method checks it first.
     */
    private var player: SimpleExoPlayer? = null

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // On end, play-when-ready is turned off, so the next toggle takes the rewind branch in
            // togglePlayback.
            if (state == Player.STATE_ENDED) {
                player?.playWhenReady = false
                view.setPlayButtonState(PlayerButtonState.Play)
                view.setThumbnailVisibility(View.VISIBLE)
                view.updatePlayerView()
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            Timber.d(error)
            // The button stays disabled until loadPlaylist enables it again.
            view.setPlayButtonState(PlayerButtonState.Disable)
        }
    }

    fun initialize() {
        val exoPlayer = SimpleExoPlayer.Builder(context).build().also { it.addListener(listener) }
        player = exoPlayer
        view.setScreenMode(ScreenMode.Full)
        // Playback is disabled until loadPlaylist gives the player a source.
        view.setPlayButtonState(PlayerButtonState.Disable)
        view.setPlayer(exoPlayer)
    }

    fun loadChapter(chapterId: Int) {
        view.setLoading(true)
        // The request runs on the io thread and delivers on the main thread, so every view call
        // happens there. doFinally hides the loading state on success, on error and on dispose.
        repository.getDetail(chapterId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view.setLoading(false) }
            .subscribe(
                { view.showChapter(it) },
                {
                    Timber.d(it)
                    view.showError(ApiError.from(it as StatusRuntimeException))
                }
            )
            .addTo(disposables)
    }

    fun loadPlaylist(url: String) {
        // Does nothing before initialize or after release.
        val exoPlayer = player ?: return
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        view.setPlayButtonState(PlayerButtonState.Play)
    }

    fun togglePlayback() {
        val exoPlayer = player ?: return
        // The branch is chosen by playWhenReady rather than by actual playing, so a player that is
        // buffering counts as playing and gets paused.
        if (exoPlayer.playWhenReady) {
            exoPlayer.pause()
            view.setPlayButtonState(PlayerButtonState.Play)
        } else {
            // After the end the position sits at the end, so playback rewinds to 0 before play.
            if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0)
            exoPlayer.play()
            view.setThumbnailVisibility(View.GONE)
            view.setPlayButtonState(PlayerButtonState.Pause)
        }
    }

    /** In landscape the menu comes and goes with the player's controls; in portrait it stays. */
    fun onControllerVisibilityChanged(visibility: Int, isLandscape: Boolean) {
        // For example, GONE in landscape hides the menu, while portrait always gets VISIBLE
        // whatever the controls do.
        view.setMenuLayoutVisibility(if (isLandscape) visibility else View.VISIBLE)
    }

    fun onStop() {
        // Stopping pauses playback but keeps the player.
        pause()
    }

    fun onUserLeaveHint() {
        // Pauses when the user leaves the screen.
        pause()
    }

    private fun pause() {
        val exoPlayer = player ?: return
        // The button changes only if the player was set to play, so an already paused player is
        // left as it is.
        if (exoPlayer.playWhenReady) {
            exoPlayer.pause()
            view.setPlayButtonState(PlayerButtonState.Play)
        }
    }

    /** Safe to call more than once. */
    fun release() {
        // Cancels a pending chapter request, so no view call follows release.
        disposables.clear()
        player?.run {
            // The listener is removed before release, so release itself triggers no callbacks.
            removeListener(listener)
            release()
        }
        // Nulling the player makes later calls return early.
        player = null
    }
}
