/*
 * Plays audio clips through one shared ExoPlayer: getInstance creates it lazily, and release frees
 * it, after which the next getInstance builds a fresh one. play loads a URI, or resumes it if it
 * is already the loaded item, and keeps the caller's PlayerListener by weak reference. The inner
 * Player.Listener turns ExoPlayer state and playing changes into PlayerListener calls posted to
 * the main thread. While playing, a TimerTask on the instance's Timer reports the position every
 * 200 ms; it is cancelled in the listener's not-playing branch, at the ended state and in release.
 * pauseIfCurrent pauses only when the given URI is the loaded one.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import im.crisp.client.Crisp;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class AudioPlayer {
    /**
     * Period of the position task in milliseconds, so about five position reports a second.
     */
    private static final int POSITION_INTERVAL_MS = 200;

    /**
     * Callback contract for callers; every call on it is posted with Crisp.runOnMainThread, and
     * each of the four playback states maps to one of onIdle, onBuffering, onReady and onEnded.
     */
    public interface PlayerListener {
        void onPositionChanged(long position);

        void onIdle();

        void onBuffering();

        void onReady();

        void onEnded();

        void onIsPlayingChanged(boolean isPlaying);
    }

    /**
     * Set to null by release; getInstance checks this to decide whether to build a new instance.
     */
    private ExoPlayer player;

    /**
     * The item last loaded by play; play and pauseIfCurrent compare a new MediaItem.fromUri with
     * it to tell whether a URI is already loaded.
     */
    private MediaItem mediaItem;

    /**
     * Held weakly; getListener yields null once the referent is collected, and the state callbacks
     * then skip notifying.
     */
    private WeakReference<PlayerListener> listener;

    /**
     * The current repeating position task, or null before the first playback starts; replaced each
     * time playing starts.
     */
    private TimerTask positionTask;

    /**
     * Runs position tasks on its own background thread; each tick only posts work to the main
     * thread.
     */
    private final Timer timer = new Timer();

    /**
     * The shared instance; it can hold a released player until getInstance replaces it.
     */
    @Nullable
    private static AudioPlayer instance;

    /**
     * Receives every ExoPlayer event for this instance; only onIsPlayingChanged and
     * onPlaybackStateChanged act, and the other overrides just forward to the interface defaults.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @SuppressWarnings("EmptyMethod")
        @Override
        public void onAudioAttributesChanged(@NonNull AudioAttributes audioAttributes) {
            Player.Listener.super.onAudioAttributesChanged(audioAttributes);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onAvailableCommandsChanged(@NonNull Player.Commands availableCommands) {
            Player.Listener.super.onAvailableCommandsChanged(availableCommands);
        }

        @SuppressWarnings({"deprecation", "EmptyMethod"})
        @Override
        public void onCues(@NonNull CueGroup cueGroup) {
            Player.Listener.super.onCues(cueGroup);
        }

        @SuppressWarnings({"deprecation", "EmptyMethod"})
        @Override
        public void onCues(@NonNull List list) {
            Player.Listener.super.onCues(list);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
            Player.Listener.super.onDeviceInfoChanged(deviceInfo);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            Player.Listener.super.onDeviceVolumeChanged(volume, muted);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
            Player.Listener.super.onEvents(player, events);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Read at each event, so a listener set by a later play call receives the events that
            // follow it.
            PlayerListener listener = AudioPlayer.this.getListener();
            if (listener != null) {
                Crisp.runOnMainThread(() -> listener.onIsPlayingChanged(isPlaying));
                if (isPlaying) {
                    if (AudioPlayer.this.positionTask != null) {
                        AudioPlayer.this.positionTask = null;
                    }
                    // A fresh task on every start, because a TimerTask that has been cancelled
                    // cannot be scheduled again; it keeps this event's listener for all its ticks.
                    AudioPlayer.this.positionTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Reads the player again on each tick, since release may have set it
                            // to null while the task was still queued.
                            Crisp.runOnMainThread(() -> {
                                ExoPlayer player = AudioPlayer.this.player;
                                if (player != null) {
                                    listener.onPositionChanged(player.getCurrentPosition());
                                }
                            });
                        }
                    };
                    // A delay of 0 makes the first position report come at once, then one every
                    // 200 ms.
                    AudioPlayer.this.timer.schedule(AudioPlayer.this.positionTask, 0, POSITION_INTERVAL_MS);
                } else if (AudioPlayer.this.positionTask != null) {
                    // Stops future ticks; a tick already posted to the main thread may still run
                    // once.
                    AudioPlayer.this.positionTask.cancel();
                }
            }
        }

        @SuppressWarnings({"deprecation", "EmptyMethod"})
        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.Listener.super.onLoadingChanged(isLoading);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
            Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onMetadata(@NonNull Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
            Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // The listener is fetched once per event; each branch checks it for null, but the
            // ended branch resets the player whether or not a listener exists.
            PlayerListener listener = AudioPlayer.this.getListener();
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    if (listener != null) {
                        Crisp.runOnMainThread(() -> listener.onBuffering());
                    }
                    break;
                case Player.STATE_READY:
                    if (listener != null) {
                        Crisp.runOnMainThread(() -> listener.onReady());
                    }
                    break;
                case Player.STATE_ENDED:
                    // At the end the position task stops, playback pauses and the player goes back
                    // to its default position, so a later play of the same URI, which only calls
                    // play on the loaded item, starts again from the beginning.
                    if (AudioPlayer.this.positionTask != null) {
                        AudioPlayer.this.positionTask.cancel();
                    }
                    AudioPlayer.this.player.pause();
                    AudioPlayer.this.player.seekToDefaultPosition();
                    if (listener != null) {
                        Crisp.runOnMainThread(() -> listener.onEnded());
                    }
                    break;
                // ExoPlayer reports idle when the player is stopped or has failed, so this also
                // follows the stop inside play.
                case Player.STATE_IDLE:
                    if (listener != null) {
                        Crisp.runOnMainThread(() -> listener.onIdle());
                    }
                    break;
                default:
                    break;
            }
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            Player.Listener.super.onPlayerError(error);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPlayerErrorChanged(@Nullable PlaybackException error) {
            Player.Listener.super.onPlayerErrorChanged(error);
        }

        @SuppressWarnings({"deprecation", "EmptyMethod"})
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPlaylistMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
            Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
        }

        @SuppressWarnings({"deprecation", "EmptyMethod"})
        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.Listener.super.onPositionDiscontinuity(reason);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onRenderedFirstFrame() {
            Player.Listener.super.onRenderedFirstFrame();
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
            Player.Listener.super.onRepeatModeChanged(repeatMode);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
            Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
            Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Player.Listener.super.onSurfaceSizeChanged(width, height);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onTrackSelectionParametersChanged(@NonNull TrackSelectionParameters parameters) {
            Player.Listener.super.onTrackSelectionParametersChanged(parameters);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onTracksChanged(@NonNull Tracks tracks) {
            Player.Listener.super.onTracksChanged(tracks);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
            Player.Listener.super.onVideoSizeChanged(videoSize);
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onVolumeChanged(float volume) {
            Player.Listener.super.onVolumeChanged(volume);
        }
    };

    private AudioPlayer(@NonNull Context context) {
        // Builds a player with default settings and subscribes the inner listener, which release
        // removes again.
        this.player = new ExoPlayer.Builder(context).build();
        this.player.addListener(this.playerListener);
    }

    @Nullable
    private PlayerListener getListener() {
        // Null when no listener was ever set, when play was given null, or when the referent has
        // been collected.
        return (this.listener != null) ? this.listener.get() : null;
    }

    @NonNull
    public static AudioPlayer getInstance(@NonNull Context context) {
        // Rebuilds when there is no instance or the previous one was released, so the returned
        // object has a live player.
        if ((instance == null) || (instance.player == null)) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    /**
     * Cancels the position task, detaches the inner listener, frees the ExoPlayer and nulls the
     * field; the instance object stays until getInstance replaces it.
     */
    public static void release() {
        if (instance != null) {
            if (instance.positionTask != null) {
                instance.positionTask.cancel();
            }
            if (instance.player != null) {
                instance.player.removeListener(instance.playerListener);
                instance.player.release();
                instance.player = null;
            }
        }
    }

    public void pauseIfCurrent(@NonNull Uri uri) {
        // MediaItem equality compares item contents, so an item built from the same URI matches
        // the loaded one.
        MediaItem item = MediaItem.fromUri(uri);
        if (item.equals(this.mediaItem)) {
            // Other URIs are left alone, so one caller does not pause audio that another started.
            this.player.pause();
        }
    }

    public void play(@NonNull Uri uri, @Nullable PlayerListener listener) {
        MediaItem item = MediaItem.fromUri(uri);
        // Same item: playback resumes from the current position without reloading, and the
        // listener argument is not used.
        if (item.equals(this.mediaItem)) {
            this.player.play();
            return;
        }
        // Stops and empties the player before loading a different item, so only one clip is ever
        // queued.
        this.player.stop();
        this.player.clearMediaItems();

        // Replaces any earlier listener; the state callbacks fetch the listener at each event and
        // reach only this one from then on.
        this.listener = new WeakReference<>(listener);

        this.mediaItem = MediaItem.fromUri(uri);
        this.player.setMediaItem(mediaItem);

        // With playWhenReady set, playback starts by itself once prepare has buffered enough,
        // which triggers the ready and playing callbacks.
        this.player.setPlayWhenReady(true);
        this.player.prepare();
    }
}
