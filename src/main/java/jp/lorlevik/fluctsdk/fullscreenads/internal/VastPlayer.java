/*
 * Plays one progressive video for a VAST ad through ExoPlayer in a given PlayerView and turns
 * player events into ad callbacks on a Listener. The constructor builds a paused player at full
 * volume and an HTTP media source; load() prepares it, and the first ready state moves INITIALIZED
 * to LOADED, builds a progress tracker from the duration and the ad's offset trackings, and
 * reports readiness. play() and pause() work only in LOADED and start or stop the tracker together
 * with playback. The end of playback moves to ENDED, while player or load errors call release(),
 * which moves to RELEASED from any state and frees the player.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking;

class VastPlayer {

    private static final String TAG = "VastPlayer";

    /**
     * Play, pause and end are accepted only in LOADED, and LOADED is reached only from
     * INITIALIZED, so a player that is RELEASED or ENDED never becomes ready again.
     */
    private static enum State {
        INITIALIZED,
        LOADED,
        ENDED,
        RELEASED,
    }

    @NonNull
    private final PlayerView playerView;
    @NonNull
    private final Handler handler;
    @NonNull
    private final Listener listener;
    @NonNull
    private final VastAd vastAd;
    /**
     * Null until the first ready state and non-null whenever state is LOADED, which play() and
     * pause() depend on.
     */
    @Nullable
    private VastProgressTracker progressTracker;
    /**
     * Forwards each tracker milestone to the matching Listener method after a debug log.
     */
    @NonNull
    private final VastProgressTracker.Listener progressListener = new VastProgressTracker.Listener() {
        @Override
        public void videoViewReachedComplete() {
            LorlevikInternalLog.d(TAG, "videoViewReachedComplete");
            listener.vastPlayerReachedComplete();
        }

        @Override
        public void videoViewReachedFirstQuartile() {
            LorlevikInternalLog.d(TAG, "videoViewReachedFirstQuartile");
            listener.vastPlayerReachedFirstQuartile();
        }

        @Override
        public void videoViewReachedMidpoint() {
            LorlevikInternalLog.d(TAG, "videoViewReachedMidpoint");
            listener.vastPlayerReachedMidpoint();
        }

        @Override
        public void videoViewReachedProgressOffset(@NonNull List<String> uris) {
            LorlevikInternalLog.d(TAG, "videoViewReachedProgressOffset");
            listener.vastPlayerReachedProgressOffset(uris);
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            LorlevikInternalLog.d(TAG, "videoViewReachedThirdQuartile");
            listener.vastPlayerReachedThirdQuartile();
        }

        @Override
        public void videoViewStarted() {
            LorlevikInternalLog.d(TAG, "videoViewStarted");
            listener.vastPlayerStarted();
        }
    };
    /**
     * Gives the tracker the current playback position; after release() it throws because exoPlayer
     * is null.
     */
    @NonNull
    private final VastProgressTracker.VideoPlayer progressVideoPlayerDelegate = new VastProgressTracker.VideoPlayer() {
        @Override
        public long getCurrentPosition() {
            if (exoPlayer == null) {
                throw new IllegalStateException("Player already released");
            }
            return exoPlayer.getCurrentPosition();
        }
    };
    @NonNull
    private VastPlayer.State state = VastPlayer.State.INITIALIZED;
    /**
     * Set to null only in release(), so the null checks elsewhere tell a released player apart.
     */
    private SimpleExoPlayer exoPlayer;
    private ProgressiveMediaSource mediaSource;

    private final Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 1: idle, 2: buffering, 3: ready, 4: ended
            switch (playbackState) {
                case 1:
                    LorlevikInternalLog.d(TAG, "Video Idle");
                    break;
                case 2:
                    LorlevikInternalLog.d(TAG, "Video Buffering");
                    break;
                // Ready can repeat, for example after buffering, but onReady acts only on the
                // first occurrence because it requires INITIALIZED.
                case 3:
                    onReady();
                    break;
                case 4:
                    onEnded();
                    break;
                // Any playback state outside the four listed ones throws.
                default:
                    throw new IllegalStateException("Anomaly pattern detected!");
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
            LorlevikInternalLog.d(TAG, String.format(Locale.ROOT, "Timeline and/or manifest changed by reason of %d", reason));
        }

        // Frees the player first, then reports a general linear error with the exception message
        // and the ad's error URIs.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            release();
            listener.vastPlayerErrorOccurred(
                    new ErrorContainer(
                            ErrorContainer.Code.VAST_ERROR_GENERAL_LINEAR_ERROR,
                            error.getMessage()),
                    vastAd.errors);
        }
    };
    private final MediaSourceEventListener sourceListener = new MediaSourceEventListener() {
        // A failed media load, whether canceled or not, releases the player and reports the
        // IOException as a failed ready.
        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            release();
            listener.vastPlayerFailedReady(error);
        }
    };

    public VastPlayer(
            @NonNull PlayerView playerView,
            @NonNull Uri videoUri,
            @NonNull Handler handler,
            @NonNull Listener listener,
            @NonNull VastAd vastAd) {
        this.playerView = playerView;
        this.handler = handler;
        this.listener = listener;
        this.vastAd = vastAd;

        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector();

        // The player takes its context from the view and uses a default track selector.
        exoPlayer = new SimpleExoPlayer.Builder(playerView.getContext()).setTrackSelector(trackSelector).build();

        SimpleExoPlayer exoPlayer = this.exoPlayer;
        exoPlayer.addListener(eventListener);

        // Starting paused makes the prepared video wait for play() instead of starting on its own;
        // setSoundState needs the exoPlayer field to be set already.
        exoPlayer.setPlayWhenReady(false);
        setSoundState(SoundState.ON_FULL);

        playerView.setPlayer(this.exoPlayer);

        // The media source reads the URI over HTTP and reports load events on the given handler;
        // nothing is fetched until load() prepares it.
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory());
        ProgressiveMediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(videoUri));
        mediaSource.addEventListener(handler, sourceListener);
        this.mediaSource = mediaSource;
    }

    /**
     * Called from onReady, once the duration is known; the tracker dispatches on the given handler
     * and gets one custom progress for each offset tracking of the ad's progress and
     * timeSpentViewing events, with the offset converted by intValue().
     */
    private void configureProgressTracker() {
        progressTracker = new VastProgressTracker(
                progressListener,
                progressVideoPlayerDelegate,
                new HandlerDispatcher(handler),
                exoPlayer.getDuration());

        List<VastHasOffsetTracking> trackings = LorlevikUtils.createList(
                vastAd.getOffsetTrackingEventUris("progress"),
                vastAd.getOffsetTrackingEventUris("timeSpentViewing")
        );

        for (VastHasOffsetTracking tracking : trackings) {
            progressTracker.addCustomProgress(
                    tracking.offset.intValue(),
                    tracking.uri);
        }
    }

    /**
     * Only a LOADED player reports its end; an end seen before ready or after release is logged
     * and ignored.
     */
    private void onEnded() {
        if (state != VastPlayer.State.LOADED) {
            LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "end is not permitted, current state is %s", state));
            return;
        }

        state = VastPlayer.State.ENDED;
        listener.vastPlayerEnded();
    }

    /**
     * Ready states after the first are ignored, so the tracker is built and readiness is reported
     * only once.
     */
    private void onReady() {
        if (state != VastPlayer.State.INITIALIZED) {
            return;
        }

        state = VastPlayer.State.LOADED;

        configureProgressTracker();

        listener.vastPlayerBecameReady();
    }

    /**
     * Returns 0 after release instead of throwing.
     */
    public long getCurrentTime() {
        if (exoPlayer == null) {
            return 0;
        }

        return exoPlayer.getCurrentPosition();
    }

    public boolean isEnded() {
        return state == VastPlayer.State.ENDED;
    }

    public boolean isReleased() {
        return state == VastPlayer.State.RELEASED;
    }

    /**
     * @throws IllegalStateException already released
     */
    public void load() {
        SimpleExoPlayer exoPlayer = this.exoPlayer;
        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        // Prepares with position and state reset; the ready state that follows is what triggers
        // onReady.
        exoPlayer.prepare(mediaSource, true, true);
    }

    /**
     * @throws IllegalStateException already released
     */
    public void pause() {
        // Outside LOADED the call is logged and dropped; in LOADED the tracker stops together with
        // playback, so no progress is counted while paused.
        if (state != VastPlayer.State.LOADED) {
            LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "pause is not permitted, current state is %s", state));
            return;
        }

        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        exoPlayer.setPlayWhenReady(false);
        progressTracker.stop();
    }

    /**
     * @throws IllegalStateException already released
     */
    public void play() {
        // In LOADED, playback and the tracker start together; in any other state, ENDED included,
        // the call is only logged.
        if (state != VastPlayer.State.LOADED) {
            LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "play is not permitted, current state is %s", state));
            return;
        }

        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        exoPlayer.setPlayWhenReady(true);
        progressTracker.start();
    }

    public void release() {
        // Marks the state first, then frees the tracker, the view binding, the source listener and
        // the player; the null checks let a second call skip the parts already freed.
        state = VastPlayer.State.RELEASED;

        if (progressTracker != null) {
            progressTracker.stop();
        }

        playerView.setPlayer(null);

        if (mediaSource != null) {
            mediaSource.removeEventListener(sourceListener);
            mediaSource = null;
        }

        if (exoPlayer != null) {
            exoPlayer.removeListener(eventListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    public void setSoundState(SoundState soundState) {
        // Applies the level of the given state; for example, ON_DUCK sets the volume to 0.3.
        exoPlayer.setVolume(soundState.getVolume());
    }

    /**
     * Callbacks for readiness, progress milestones, errors and end; error reports carry the URIs
     * from vastAd.errors.
     */
    public interface Listener {
        void vastPlayerBecameReady();

        void vastPlayerReachedProgressOffset(List<String> uris);

        void vastPlayerReachedFirstQuartile();

        void vastPlayerReachedMidpoint();

        void vastPlayerReachedThirdQuartile();

        void vastPlayerReachedComplete();

        void vastPlayerFailedReady(Exception exception);

        void vastPlayerStarted();

        void vastPlayerErrorOccurred(@NonNull ErrorContainer errorContainer, @NonNull List<String> errorUris);

        void vastPlayerEnded();
    }

    /**
     * Volume levels passed to ExoPlayer setVolume, from silent at 0 to full at 1.0.
     */
    public enum SoundState {
        OFF(0F),
        ON_DUCK(0.3F),
        ON_FULL(1.0F);

        private final float volume;

        SoundState(float volume) {
            this.volume = volume;
        }

        float getVolume() {
            return volume;
        }
    }
}
