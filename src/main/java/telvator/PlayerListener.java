/*
 * Receives ExoPlayer callbacks for one player and turns those it handles into PlayerEvent or
 * ErrorEvent objects, tagged with playerIndex and queued on TelvaTorEngine's static queues. It
 * also keeps the owning StreamPlayer's videoTracks, textTracks and audioTracks lists in step with
 * the player's current tracks through updateTracks. It matches the current video size to a video
 * track to set selectedTrackIndex. After the first media item transition, each non-null transition
 * asks the engine to recheck the license for the new item's URI.
 */
package telvator;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;

import es.telvator.unity.android.TelvaTorEngine;

import java.util.ArrayList;
import java.util.List;

public final class PlayerListener implements Player.Listener {
    /**
     * Shared with the engine: this listener replaces its three track lists and writes its
     * selectedTrackIndex, and it reaches the engine through it for license checks.
     */
    public final StreamPlayer streamPlayer;
    /**
     * Copied into every queued event so the consumer can tell players apart.
     */
    public int playerIndex = 0;
    public final ExoPlayer player;
    /**
     * Stays true until the first onMediaItemTransition, which clears it and returns before any
     * license check.
     */
    public boolean skipFirstTransition = true;
    /**
     * Playlist length last reported; onTimelineChanged queues a playlist event only when the
     * current count differs from it.
     */
    public int lastItemCount = 0;

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlaybackSuppressionReasonChanged(int i) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onRenderedFirstFrame() {
    }

    public PlayerListener(StreamPlayer streamPlayer, ExoPlayer exoPlayer, int playerIndex) {
        this.streamPlayer = streamPlayer;
        this.player = exoPlayer;
        this.playerIndex = playerIndex;
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlaybackStateChanged(int playbackState) {
        String message;
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onPlaybackStateChanged: PlayerIndex: ").append(this.playerIndex).append(", PlaybackState: ").append(playbackState).toString());
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.playerIndex = this.playerIndex;
        if (playbackState == Player.STATE_IDLE) {
            playerEvent.type = 5;
            message = "TELVATOR_EVENT_PLAYBACK_STOP";
        } else if (playbackState == Player.STATE_ENDED) {
            playerEvent.type = 8;
            message = "TELVATOR_EVENT_END_OF_PLAYLIST";
        } else if (playbackState == Player.STATE_BUFFERING) {
            playerEvent.type = 13;
            message = "TELVATOR_EVENT_PLAYBACK_BUFFERING:";
        } else if (playbackState != Player.STATE_READY) {
            return;
        } else {
            playerEvent.type = 0;
            // The counts come from the lists that updateTracks last rebuilt, stored as floats, so
            // READY reports whatever the last onTracksChanged found.
            playerEvent.value1 = this.streamPlayer.videoTracks.size();
            playerEvent.value2 = this.streamPlayer.textTracks.size();
            playerEvent.value3 = this.streamPlayer.audioTracks.size();
            message = "TELVATOR_EVENT_PLAYBACK_READY: Parameter 1: Number of video tracks of the playback, Parameter 2: Number of subtitles tracks of the playback, Parameter 3: Number of audio tracks of the playback";
        }
        playerEvent.message = message;
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onIsLoadingChanged(boolean z) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onIsPlayingChanged(boolean isPlaying) {
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onIsPlayingChanged: PlayerIndex: ").append(this.playerIndex).append(", isPlaying = ").append(isPlaying).toString());
        PlayerEvent playerEvent = new PlayerEvent();
        // Play is type 3 and pause is type 4; value1 repeats the same choice as 1 or 0.
        playerEvent.type = isPlaying ? 3 : 4;
        playerEvent.playerIndex = this.playerIndex;
        playerEvent.value1 = isPlaying ? 1.0f : 0.0f;
        playerEvent.message = "TELVATOR_EVENT_PLAYBACK_PLAY - Parameter 1 = 1, TELVATOR_EVENT_PLAYBACK_PAUSE - Parameter 1 = 0";
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            PlayerEvent playerEvent = new PlayerEvent();
            playerEvent.playerIndex = this.playerIndex;
            playerEvent.type = 20;
            playerEvent.message = "TELVATOR_EVENT_END_OF_CONTENT";
            TelvaTorEngine.addEventToQueue(playerEvent);
        } else if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            PlayerEvent endEvent = new PlayerEvent();
            endEvent.playerIndex = this.playerIndex;
            endEvent.type = 20;
            endEvent.message = "TELVATOR_EVENT_END_OF_CONTENT";
            TelvaTorEngine.addEventToQueue(endEvent);
            PlayerEvent transitionEvent = new PlayerEvent();
            transitionEvent.playerIndex = this.playerIndex;
            transitionEvent.type = 12;
            transitionEvent.message = "TELVATOR_EVENT_AUTO_TRANSITION";
            TelvaTorEngine.addEventToQueue(transitionEvent);
            PlayerEvent readyEvent = new PlayerEvent();
            readyEvent.playerIndex = this.playerIndex;
            readyEvent.type = 0;
            // This ready event carries no track counts, so its values stay -1, unlike the one from
            // onPlaybackStateChanged.
            readyEvent.message = "TELVATOR_EVENT_PLAYBACK_READY";
            TelvaTorEngine.addEventToQueue(readyEvent);
            PlayerEvent playEvent = new PlayerEvent();
            playEvent.type = 3;
            playEvent.playerIndex = this.playerIndex;
            playEvent.message = "TELVATOR_EVENT_PLAYBACK_PLAY";
            TelvaTorEngine.addEventToQueue(playEvent);
        }
        // No license check on the first transition, nor when the playlist was emptied
        if (this.skipFirstTransition) {
            this.skipFirstTransition = false;
            return;
        }
        if (mediaItem == null) {
            return;
        }
        // Assumes the item was built with a URI, since localConfiguration is dereferenced without
        // a check.
        String uri = String.valueOf(mediaItem.localConfiguration.uri);
        // The engine receives the StreamPlayer's own playerIndex, not this listener's copy.
        streamPlayer.engine.TelvaTor_CheckLicense(streamPlayer.playerIndex, uri);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlayerError(PlaybackException playbackException) {
        ErrorEvent errorEvent = new ErrorEvent();
        errorEvent.playerIndex = this.playerIndex;
        errorEvent.code = playbackException.errorCode;
        // A network connection failure is remapped to code 11 with a short message. Every other
        // error keeps ExoPlayer's code and gets "onPlayerError: error [code] NAME, msg [message]".
        if (playbackException.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            errorEvent.code = 11;
            errorEvent.message = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
        } else {
            errorEvent.message = LogBuilder.newLogBuilder("onPlayerError: error [").append(playbackException.errorCode).append("] ").append(PlaybackException.getErrorCodeName(playbackException.errorCode)).append(", msg [").append(playbackException.getMessage()).append("]").toString();
        }
        Log.e("TELVATOR", errorEvent.message);
        TelvaTorEngine.addErrorToQueue(errorEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlayerErrorChanged(PlaybackException playbackException) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlayerStateChanged(boolean z, int i) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onTracksChanged(Tracks tracks) {
        // When no track groups remain, the lists are still emptied through updateTracks, but no
        // track-change event is queued.
        if (tracks.getGroups().size() <= 0) {
            updateTracks();
            return;
        }
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onTracksChanged: PlayerIndex: ").append(this.playerIndex).append(", STATE: ").append(this.player.getPlaybackState()).toString());
        // The lists are rebuilt before the event reads their sizes, so the counts describe the new
        // tracks.
        updateTracks();
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.type = 9;
        playerEvent.playerIndex = this.playerIndex;
        playerEvent.value1 = this.streamPlayer.videoTracks.size();
        playerEvent.value2 = this.streamPlayer.textTracks.size();
        playerEvent.value3 = this.streamPlayer.audioTracks.size();
        playerEvent.message = "TELVATOR_EVENT_ON_TRACK_CHANGE: Parameter 1: Video tracks available, , Parameter 2: Subtitles tracks available,, Parameter 3: Audio tracks available";
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onMetadata(Metadata metadata) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onLoadingChanged(boolean z) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onTimelineChanged(Timeline timeline, int reason) {
        // Example: lastItemCount 0 and three items added gives one event with value1 3. Replacing
        // them with a different three-item playlist queues nothing, because the count is
        // unchanged.
        if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
            if (this.player.getMediaItemCount() != this.lastItemCount) {
                this.lastItemCount = this.player.getMediaItemCount();
                Log.i("TELVATOR", LogBuilder.newLogBuilder("onTimelineChanged: PlayerIndex: ").append(this.playerIndex).append(", PLAYLIST MODIFIED").toString());
                PlayerEvent playerEvent = new PlayerEvent();
                playerEvent.type = 1;
                playerEvent.playerIndex = this.playerIndex;
                playerEvent.value1 = this.lastItemCount;
                playerEvent.message = "TELVATOR_EVENT_PLAYLIST_CHANGE: Parameter 1: PlayList length";
                TelvaTorEngine.addEventToQueue(playerEvent);
                return;
            }
            return;
        }
        // Only SOURCE_UPDATE goes on to queue the timeline-updated event (21), and it does so on
        // every call; all other reasons are ignored.
        if (reason != Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
            return;
        }
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.type = 21;
        playerEvent.playerIndex = this.playerIndex;
        playerEvent.message = "TELVATOR_EVENT_TIMELINE_UPDATED";
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlayWhenReadyChanged(boolean z, int i) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onPositionDiscontinuity: PlayerIndex: ").append(this.playerIndex).append(", Reason: ").append(reason).toString());
        // The event is built first but queued only for seeks; other discontinuity reasons return
        // without queuing.
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.playerIndex = this.playerIndex;
        if (reason != Player.DISCONTINUITY_REASON_SEEK) {
            return;
        }
        Log.i("TELVATOR", LogBuilder.newLogBuilder("OldPosition: ").append(oldPosition.positionMs).append(", OldContent pos: ").append(oldPosition.contentPositionMs).toString());
        Log.i("TELVATOR", "NewPosition: " + newPosition.positionMs + ", NewContent pos: " + newPosition.contentPositionMs);
        playerEvent.type = 6;
        // Positions are milliseconds held as float, exact only up to 16,777,216 ms.
        playerEvent.value1 = oldPosition.positionMs;
        playerEvent.value2 = newPosition.positionMs;
        playerEvent.message = "TELVATOR_EVENT_PLAYBACK_SEEK: Parameter 1: OldPosition, Parameter 2: NewPosition";
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPositionDiscontinuity(int i) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onRepeatModeChanged(int i) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onShuffleModeEnabledChanged(boolean z) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onSkipSilenceEnabledChanged(boolean z) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onSeekBackIncrementChanged(long j) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onSeekForwardIncrementChanged(long j) {
    }

    public final void onSeekProcessed() {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onMaxSeekToPreviousPositionChanged(long j) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onAudioSessionIdChanged(int i) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onVolumeChanged(float volume) {
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onVolumeChanged: PlayerIndex: ").append(this.playerIndex).append(", New Volume: ").append(volume).toString());
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.type = 7;
        playerEvent.playerIndex = this.playerIndex;
        // Volume goes in value3, with value1 and value2 left at -1.
        playerEvent.value3 = volume;
        playerEvent.message = "TELVATOR_EVENT_VOLUME_CHANGE: Parameter 3: Volume";
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onSurfaceSizeChanged(int i, int i2) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onVideoSizeChanged(VideoSize videoSize) {
        int i = 0;
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onVideoSizeChanged: PlayerIndex: ").append(this.playerIndex).append(", W: ").append(videoSize.width).append(", H: ").append(videoSize.height).toString());
        // Takes the first video track whose width and height both equal the new size. Example:
        // tracks 1920×1080 and 1280×720 with a size of 1280×720 set selectedTrackIndex to 1. With
        // no match, selectedTrackIndex keeps its previous value, and the event is queued either
        // way.
        while (true) {
            if (i >= streamPlayer.videoTracks.size()) {
                break;
            }
            if (streamPlayer.videoTracks.get(i).width != videoSize.width || streamPlayer.videoTracks.get(i).height != videoSize.height) {
                i++;
            } else {
                streamPlayer.selectedTrackIndex = i;
                break;
            }
        }
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.type = 2;
        playerEvent.playerIndex = this.playerIndex;
        playerEvent.value1 = videoSize.width;
        playerEvent.value2 = videoSize.height;
        playerEvent.message = "TELVATOR_EVENT_VIDEO_SIZE_CHANGE: Parameter 1: Width, Parameter 2: Height";
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onAvailableCommandsChanged(Player.Commands commands) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onCues(List<Cue> list) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onCues(CueGroup cueGroup) {
        // Cue texts are joined with no separator, and a cue whose text is null adds the characters
        // "null". An empty group queues an event with an empty message.
        StringBuilder format = new StringBuilder();
        for (int i = 0; i < cueGroup.cues.size(); i++) {
            format.append(cueGroup.cues.get(i).text);
        }
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.type = 11;
        playerEvent.playerIndex = this.playerIndex;
        playerEvent.message = format.toString();
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onDeviceVolumeChanged(int i, boolean z) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onEvents(Player player, Player.Events events) {
    }

    /**
     * Assigns three new lists instead of clearing the old ones, so anyone still holding an old
     * list keeps its previous contents. Each track of each group is sorted by its group type into
     * audio, video or text; groups of other types are skipped.
     */
    public final void updateTracks() {
        ImmutableList<Tracks.Group> groups = this.player.getCurrentTracks().getGroups();
        this.streamPlayer.textTracks = new ArrayList<>();
        this.streamPlayer.videoTracks = new ArrayList<>();
        this.streamPlayer.audioTracks = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            Tracks.Group group = groups.get(i);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format trackFormat = group.getTrackFormat(trackIndex);
                String trackId = trackFormat.id;
                int type = group.getType();
                if (type != C.TRACK_TYPE_AUDIO) {
                    if (type == C.TRACK_TYPE_VIDEO) {
                        VideoTrack videoTrack = new VideoTrack(trackId, trackFormat.width, trackFormat.height, trackFormat.bitrate, trackFormat.frameRate);
                        this.streamPlayer.videoTracks.add(videoTrack);
                    } else if (type == C.TRACK_TYPE_TEXT) {
                        String language = trackFormat.language;
                        TextTrack textTrack = new TextTrack(trackId, language);
                        this.streamPlayer.textTracks.add(textTrack);
                        // Default the preferred subtitle language to the first text track found
                        if (this.player.getTrackSelectionParameters().preferredTextLanguages.size() == 0) {
                            this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters().buildUpon().setPreferredTextLanguage(language).build());
                        }
                    }
                } else {
                    this.streamPlayer.audioTracks.add(new AudioTrack(trackId, trackFormat.language));
                }
            }
        }
    }
}
