/*
 * Wraps one ExoPlayer per Unity stream together with its playlist, track lists and video output.
 * createPlayer first makes the output surface, either a SurfaceTexture on textureManager's first
 * texture id or nativeTextureManager's ImageReader surface, then builds the player on
 * playerHandler's looper and points it at that surface. Every later call that touches player goes
 * through onPlayerThread; calls that cannot throw InterruptedException use attempt, which appends
 * a failure to statusMessage, or read, which returns a fallback. Track lists filled by
 * PlayerListener are read without the hop, and updateFrame runs on the caller's thread. activity,
 * playerHandler, nativeMode, the view size and the matching texture manager must be set before
 * createPlayer, and release comes last.
 */
package telvator;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import es.telvator.unity.android.TelvaTorEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * One stream: an ExoPlayer, its playlist and its video output. The ExoPlayer is touched only on
 * playerHandler's looper; a call from another thread is posted there and waits for the result.
 */
public final class StreamPlayer {
    /**
     * Buffer sizes shared by every StreamPlayer. createPlayer reads them when it builds the load
     * control, so a change only affects players created afterwards.
     */
    public static int maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
    public static int minBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
    public static int bufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;

    public final TelvaTorEngine engine;
    public final boolean autoplay;
    public final boolean loopVideo;
    public final boolean loopPlaylist;
    public final boolean audioEnabled;
    public int playerIndex;
    /**
     * Chooses the output. False draws through surfaceTexture into textureManager, and true renders
     * into nativeTextureManager's ImageReader. createPlayer, updateFrame and release all branch on
     * it.
     */
    public boolean nativeMode;
    public Activity activity;
    public Handler playerHandler;
    public ExternalTextureRenderer textureManager;
    public FrameBuffer nativeTextureManager;
    /**
     * Names the last call made. attempt appends " - " and the exception message to it, and read
     * replaces it when a wait is interrupted.
     */
    public String statusMessage = "Not data yet";
    /**
     * 4×4 matrices handed to drawFrame; updateFrame overwrites texMatrix from surfaceTexture each
     * time.
     */
    public float[] mvpMatrix = new float[16];
    public float[] texMatrix = new float[16];
    /**
     * Output size. In native mode it is FrameBuffer's RGBA size, and a zero at createPlayer gives
     * a 1280×720 surface; otherwise it is the size passed to drawFrame.
     */
    public int viewWidth;
    public int viewHeight;
    public ExoPlayer player;
    public PlayerListener playerListener;
    public MediaSourceCreator mediaSourceBuilder;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    /**
     * Filled by PlayerListener. The getters below index these lists directly, so an index outside
     * a list throws IndexOutOfBoundsException.
     */
    public ArrayList<VideoTrack> videoTracks = new ArrayList<>();
    public ArrayList<AudioTrack> audioTracks = new ArrayList<>();
    public ArrayList<TextTrack> textTracks = new ArrayList<>();
    /**
     * Stays -1 until selectVideoTrack stores the requested index, which it does whether or not a
     * track matched.
     */
    public int selectedTrackIndex = -1;

    public StreamPlayer(TelvaTorEngine engine, boolean autoplay, int playerIndex, boolean loopVideo, boolean loopPlaylist, boolean audioEnabled) {
        this.engine = engine;
        this.autoplay = autoplay;
        this.playerIndex = playerIndex;
        this.loopVideo = loopVideo;
        this.loopPlaylist = loopPlaylist;
        this.audioEnabled = audioEnabled;
    }

    //run a task on the player's looper and wait for its result
    public final <T> T onPlayerThread(Callable<T> task) throws InterruptedException {
        FutureTask<T> future = new FutureTask<>(task);
        // The task runs inline when already on the looper, because posting it and then waiting
        // there would block the very looper that has to run it.
        if (playerHandler.getLooper().isCurrentThread()) {
            future.run();
        } else {
            // From any other thread the caller blocks in get until the looper has run the task.
            playerHandler.post(future);
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            // A RuntimeException from the task is rethrown as it is; any other failure comes back
            // wrapped in an IllegalStateException that keeps the cause's message.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause.getMessage(), cause);
        }
    }

    public final void onPlayerThread(Runnable task) throws InterruptedException {
        // The Runnable is wrapped into a Callable that returns null, so void calls share the same
        // hop and exception handling.
        onPlayerThread(() -> {
            task.run();
            return null;
        });
    }

    //a call that Unity makes without InterruptedException: a failure is written to statusMessage
    private void attempt(Callable<Void> task) {
        // Catches every Exception, interruption included, so the call always returns normally. For
        // example, a failing addVideoContent leaves "TELVATOR: addVideoContent, uri: x - "
        // followed by the exception message.
        try {
            onPlayerThread(task);
        } catch (Exception e) {
            statusMessage = ErrorMessages.appendExceptionMessage(e, new StringBuilder(statusMessage + " - "));
            Log.e("TELVATOR", statusMessage);
        }
    }

    public final void createPlayer() throws InterruptedException {
        statusMessage = "TELVATOR: createPlayer, PlayerIndex: " + playerIndex;
        // The media source factory is built from activity and playerIndex, so both must be set
        // before this call.
        mediaSourceBuilder = new MediaSourceCreator(activity, playerIndex);
        if (!nativeMode) {
            // Non-native output: decoded frames reach the GL texture textureIds[0] through this
            // SurfaceTexture.
            surfaceTexture = new SurfaceTexture(textureManager.textureIds[0]);
            surface = new Surface(surfaceTexture);
        } else {
            // Native output: the ImageReader surface, sized to the view, or 1280×720 when either
            // side is zero.
            surface = nativeTextureManager.createSurface(viewWidth, viewHeight);
        }
        // setLooper makes playerHandler's looper the player's application thread, so the whole
        // setup runs on that looper.
        onPlayerThread(() -> {
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs,
                            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                    .build();
            player = new ExoPlayer.Builder(activity)
                    .setLooper(playerHandler.getLooper())
                    .setTrackSelector(new DefaultTrackSelector(activity))
                    .setLoadControl(loadControl)
                    .build();
            playerListener = new PlayerListener(this, player, playerIndex);
            player.addListener(playerListener);
            // With autoplay false the player prepares but waits for play.
            player.setPlayWhenReady(autoplay);
            player.setRepeatMode(repeatMode());
            // Audio is turned off by disabling its track type rather than by volume, so no audio
            // track is selected when audioEnabled is false.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !audioEnabled).build());
            player.setVideoSurface(surface);
        });
    }

    /**
     * loopVideo takes precedence: when it is true the result is REPEAT_MODE_ONE whatever
     * loopPlaylist says. Only with loopVideo false does loopPlaylist choose between ALL and OFF.
     */
    public final int repeatMode() {
        if (loopVideo) {
            return Player.REPEAT_MODE_ONE;
        }
        return loopPlaylist ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF;
    }

    public final void addVideoContent(String uri, String mimeType) {
        statusMessage = "TELVATOR: addVideoContent, uri: " + uri;
        attempt(() -> {
            // A local uri becomes a plain media item; any other uri goes through a factory chosen
            // with mimeType.
            if (mediaSourceBuilder.isLocalUri(uri)) {
                player.addMediaItem(mediaSourceBuilder.resolveMediaItem(uri));
            } else {
                player.addMediaSource(mediaSourceBuilder.createMediaSourceFactory(uri, mimeType)
                        .createMediaSource(MediaItem.fromUri(uri)));
            }
            // Prepares only while idle. The first item therefore starts preparation, and later
            // items are appended to the running playlist.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            }
            return null;
        });
    }

    public final void setVideoSource(String url, String licenseUrl, String mimeType, String customHeader, String licenseToken) {
        statusMessage = "TELVATOR: setVideoSource, url: " + url;
        attempt(() -> {
            // Builds one Widevine item whose licence request carries the single header
            // customHeader: licenseToken. setMediaSource replaces the playlist with it, so prepare
            // is always called.
            MediaItem item = new MediaItem.Builder().setUri(url)
                    .setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                            .setLicenseUri(licenseUrl)
                            .setLicenseRequestHeaders(Collections.singletonMap(customHeader, licenseToken))
                            .build())
                    .build();
            player.setMediaSource(mediaSourceBuilder.createMediaSourceFactory(url, mimeType).createMediaSource(item));
            player.prepare();
            return null;
        });
    }

    public final void changeVideoContent(int urlIndex) {
        statusMessage = "TELVATOR: changeVideoContent, urlIndex: " + urlIndex;
        attempt(() -> {
            // Jumps to the item's default start position, and play resumes playback even if the
            // player was paused.
            player.seekToDefaultPosition(urlIndex);
            player.play();
            return null;
        });
    }

    public final void removeVideoContent(int urlIndex) {
        statusMessage = "TELVATOR: removeVideoContent, urlIndex: " + urlIndex;
        attempt(() -> {
            player.removeMediaItem(urlIndex);
            return null;
        });
    }

    public final void cleanPlaylist() throws InterruptedException {
        statusMessage = "TELVATOR: cleanPlaylist";
        onPlayerThread(() -> player.clearMediaItems());
    }

    public final int getCurrentUrlIndex() {
        // Returns -1 when the wait is interrupted.
        return read(() -> player.getCurrentMediaItemIndex(), -1);
    }

    public final void applyRepeatMode() throws InterruptedException {
        statusMessage = "TELVATOR: applyRepeatMode: " + repeatMode();
        onPlayerThread(() -> {
            player.setRepeatMode(repeatMode());
            // prepare is called again so that a player left idle, for example after stop, loads
            // the playlist again under the new mode.
            player.prepare();
        });
    }

    public final void play() throws InterruptedException {
        statusMessage = "TELVATOR: play";
        onPlayerThread(() -> player.play());
    }

    public final void pause() throws InterruptedException {
        statusMessage = "TELVATOR: pause";
        onPlayerThread(() -> player.pause());
    }

    public final void stop() throws InterruptedException {
        statusMessage = "TELVATOR: stop";
        onPlayerThread(() -> player.stop());
    }

    public final void seek(long time) throws InterruptedException {
        statusMessage = "TELVATOR: seek: " + time;
        onPlayerThread(() -> player.seekTo(time));
    }

    public final void setVolume(float volume) throws InterruptedException {
        statusMessage = "TELVATOR: setVolume: " + volume;
        onPlayerThread(() -> player.setVolume(volume));
    }

    public final void setPlaybackSpeed(float speed) throws InterruptedException {
        statusMessage = "TELVATOR: setPlaybackSpeed: " + speed;
        onPlayerThread(() -> player.setPlaybackSpeed(speed));
    }

    public final float getPlaybackSpeed() {
        return read(() -> player.getPlaybackParameters().speed, -1f);
    }

    public final long getCurrentPosition() {
        return read(() -> player.getCurrentPosition(), -1L);
    }

    public final long getVideoDuration() {
        return read(() -> player.getDuration(), -1L);
    }

    public final int getVideoWidth() {
        return read(() -> player.getVideoSize().width, -1);
    }

    public final int getVideoHeight() {
        return read(() -> player.getVideoSize().height, -1);
    }

    //a getter that Unity calls without InterruptedException: an interrupted wait gives the fallback
    private <T> T read(Callable<T> getter, T fallback) {
        // Only InterruptedException is caught. The interrupt flag is set again and statusMessage
        // is replaced rather than appended; a RuntimeException from getter still reaches the
        // caller.
        try {
            return onPlayerThread(getter);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            statusMessage = ErrorMessages.appendExceptionMessage(e, new StringBuilder("TELVATOR: interrupted - "));
            return fallback;
        }
    }

    public final int getVideoTrackCount() {
        return videoTracks.size();
    }

    public final String getVideoTrackId(int index) {
        return videoTracks.get(index).id;
    }

    public final int getVideoTrackBitrate(int index) {
        return videoTracks.get(index).bitrate;
    }

    public final int getVideoTrackWidth(int index) {
        return videoTracks.get(index).width;
    }

    public final int getVideoTrackHeight(int index) {
        return videoTracks.get(index).height;
    }

    public final float getVideoTrackFrameRate(int index) {
        return videoTracks.get(index).frameRate;
    }

    public final int getAudioTrackCount() {
        return audioTracks.size();
    }

    public final String getAudioTrackName(int index) {
        return audioTracks.get(index).id;
    }

    public final String getAudioTrackLanguage(int index) {
        return audioTracks.get(index).language;
    }

    public final int getTextTrackCount() {
        return textTracks.size();
    }

    public final String getTextTrackName(int index) {
        return textTracks.get(index).id;
    }

    public final String getTextTrackLanguage(int index) {
        return textTracks.get(index).language;
    }

    public final void selectVideoTrack(int index) throws InterruptedException {
        statusMessage = "TELVATOR: selectVideoTrack: " + index;
        selectTrack(C.TRACK_TYPE_VIDEO, index);
        selectedTrackIndex = index;
    }

    public final void setAudioTrack(int index) throws InterruptedException {
        statusMessage = "TELVATOR: setAudioTrack: " + index;
        selectTrack(C.TRACK_TYPE_AUDIO, index);
    }

    public final void setTextTrack(int index) throws InterruptedException {
        statusMessage = "TELVATOR: setTextTrack: " + index;
        selectTrack(C.TRACK_TYPE_TEXT, index);
    }

    //pin the index-th track of a type, counted across its groups as PlayerListener lists them
    public final void selectTrack(int trackType, int index) throws InterruptedException {
        onPlayerThread(() -> {
            // remaining counts down through the groups of trackType. With video groups of 3 and 2
            // tracks, index 4 skips the first group (4 - 3 = 1) and pins track 1 of the second. An
            // index at or past the total matches nothing and leaves the parameters unchanged.
            int remaining = index;
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                if (group.getType() != trackType) {
                    continue;
                }
                if (remaining < group.length) {
                    // setOverrideForType replaces any existing override of the same type, so each
                    // type keeps at most one pinned track.
                    setParameters(player.getTrackSelectionParameters().buildUpon()
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), remaining)));
                    return;
                }
                remaining -= group.length;
            }
        });
    }

    public final void disableAbr() throws InterruptedException {
        statusMessage = "TELVATOR: disableAbr";
        // Pins the first selected video track it finds, so adaptive switching stops at the current
        // quality. If no video track is selected, nothing changes.
        onPlayerThread(() -> {
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                // The type test sits in the loop condition, so non-video groups run no iterations.
                for (int i = 0; group.getType() == C.TRACK_TYPE_VIDEO && i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        setParameters(player.getTrackSelectionParameters().buildUpon()
                                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i)));
                        return;
                    }
                }
            }
        });
    }

    public final void enableAbr() throws InterruptedException {
        statusMessage = "TELVATOR: enableAbr";
        // Clearing the video overrides undoes both disableAbr and a video selectTrack.
        onPlayerThread(() -> setParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)));
    }

    public final void setMaxBitrate(int bitrate) throws InterruptedException {
        statusMessage = "TELVATOR: setMaxBitrate: " + bitrate;
        // Each change builds on the current parameters, so earlier overrides and disabled types
        // are kept.
        onPlayerThread(() -> setParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoBitrate(bitrate)));
    }

    public final void setMinBitrate(int bitrate) throws InterruptedException {
        statusMessage = "TELVATOR: setMinBitrate: " + bitrate;
        onPlayerThread(() -> setParameters(player.getTrackSelectionParameters().buildUpon().setMinVideoBitrate(bitrate)));
    }

    public final void setSubtitlesEnabled(boolean enabled) throws InterruptedException {
        statusMessage = "TELVATOR: setSubtitlesEnabled: " + enabled;
        onPlayerThread(() -> setParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)));
    }

    private void setParameters(TrackSelectionParameters.Builder parameters) {
        // Only called inside onPlayerThread tasks, the one place where player may be touched.
        player.setTrackSelectionParameters(parameters.build());
    }

    //draw the newest frame into the Unity texture, or into the FrameBuffer in native mode
    public final void updateFrame() {
        if (nativeMode) {
            // update first makes sure buffer has the view's size. It then converts the newest
            // ImageReader frame, or returns early when no new image has arrived.
            nativeTextureManager.update(viewWidth, viewHeight);
            return;
        }
        // updateTexImage latches the newest decoded frame into the texture and must run on the
        // thread whose GL context owns it. The matrix read next maps texture coordinates for that
        // frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        textureManager.drawFrame(mvpMatrix, texMatrix, viewWidth, viewHeight);
    }

    public final void release() throws InterruptedException {
        statusMessage = "TELVATOR: release, PlayerIndex: " + playerIndex;
        // The player is released on its looper first, so it stops rendering before the surface and
        // its producer are released on this thread.
        onPlayerThread(() -> player.release());
        surface.release();
        // surfaceTexture exists only in non-native mode, and nativeTextureManager only when it was
        // set, hence the null checks.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (nativeTextureManager != null) {
            nativeTextureManager.imageReader.close();
        }
    }
}
