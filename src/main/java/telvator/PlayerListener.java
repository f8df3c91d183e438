package telvator;

import android.util.Log;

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
    public final StreamPlayer session;
    public int playerIndex = 0;
    public final ExoPlayer player;
    public boolean skipFirstTransition = true;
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

    public PlayerListener(StreamPlayer streamPlayer, ExoPlayer exoPlayer, int i) {
        this.session = streamPlayer;
        this.player = exoPlayer;
        this.playerIndex = i;
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlaybackStateChanged(int i) {
        String str;
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onPlaybackStateChanged: PlayerIndex: ").append(this.playerIndex).append(", PlaybackState: ").append(i).toString());
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.playerIndex = this.playerIndex;
        if (i == 1) {
            playerEvent.type = 5;
            str = "TELVATOR_EVENT_PLAYBACK_STOP";
        } else if (i == 4) {
            playerEvent.type = 8;
            str = "TELVATOR_EVENT_END_OF_PLAYLIST";
        } else if (i == 2) {
            playerEvent.type = 13;
            str = "TELVATOR_EVENT_PLAYBACK_BUFFERING:";
        } else if (i != 3) {
            return;
        } else {
            playerEvent.type = 0;
            playerEvent.value1 = this.session.videoTracks.size();
            playerEvent.value2 = this.session.textTracks.size();
            playerEvent.value3 = this.session.audioTracks.size();
            str = "TELVATOR_EVENT_PLAYBACK_READY: Parameter 1: Number of video tracks of the playback, Parameter 2: Number of subtitles tracks of the playback, Parameter 3: Number of audio tracks of the playback";
        }
        playerEvent.message = str;
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onIsLoadingChanged(boolean z) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onIsPlayingChanged(boolean z) {
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onIsPlayingChanged: PlayerIndex: ").append(this.playerIndex).append(", isPlaying = ").append(z).toString());
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.type = z ? 3 : 4;
        playerEvent.playerIndex = this.playerIndex;
        playerEvent.value1 = z ? 1.0f : 0.0f;
        playerEvent.message = "TELVATOR_EVENT_PLAYBACK_PLAY - Parameter 1 = 1, TELVATOR_EVENT_PLAYBACK_PAUSE - Parameter 1 = 0";
        TelvaTorEngine.addEventToQueue(playerEvent);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onMediaItemTransition(MediaItem mediaItem, int i) {
        if (i == 0) {
            PlayerEvent playerEvent = new PlayerEvent();
            playerEvent.playerIndex = this.playerIndex;
            playerEvent.type = 20;
            playerEvent.message = "TELVATOR_EVENT_END_OF_CONTENT";
            TelvaTorEngine.addEventToQueue(playerEvent);
        } else if (i == 1) {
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
        StreamPlayer streamPlayer = this.session;
        String uri = String.valueOf(mediaItem.localConfiguration.uri);
        streamPlayer.engine.TelvaTor_CheckLicense(streamPlayer.playerIndex, uri);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlayerError(PlaybackException playbackException) {
        ErrorEvent errorEvent = new ErrorEvent();
        errorEvent.playerIndex = this.playerIndex;
        int i = playbackException.errorCode;
        errorEvent.code = i;
        if (i == 2001) {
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
        if (tracks.getGroups().size() <= 0) {
            updateTracks();
            return;
        }
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onTracksChanged: PlayerIndex: ").append(this.playerIndex).append(", STATE: ").append(this.player.getPlaybackState()).toString());
        updateTracks();
        PlayerEvent playerEvent2 = new PlayerEvent();
        playerEvent2.type = 9;
        playerEvent2.playerIndex = this.playerIndex;
        playerEvent2.value1 = this.session.videoTracks.size();
        playerEvent2.value2 = this.session.textTracks.size();
        playerEvent2.value3 = this.session.audioTracks.size();
        playerEvent2.message = "TELVATOR_EVENT_ON_TRACK_CHANGE: Parameter 1: Video tracks available, , Parameter 2: Subtitles tracks available,, Parameter 3: Audio tracks available";
        TelvaTorEngine.addEventToQueue(playerEvent2);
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
    public final void onTimelineChanged(Timeline timeline, int i) {
        if (i == 0) {
            if (this.player.getMediaItemCount() != this.lastItemCount) {
                this.lastItemCount = this.player.getMediaItemCount();
                Log.i("TELVATOR", LogBuilder.newLogBuilder("onTimelineChanged: PlayerIndex: ").append(this.playerIndex).append(", PLAYLIST MODIFIED").toString());
                PlayerEvent playerEvent2 = new PlayerEvent();
                playerEvent2.type = 1;
                playerEvent2.playerIndex = this.playerIndex;
                playerEvent2.value1 = this.lastItemCount;
                playerEvent2.message = "TELVATOR_EVENT_PLAYLIST_CHANGE: Parameter 1: PlayList length";
                TelvaTorEngine.addEventToQueue(playerEvent2);
                return;
            }
            return;
        }
        if (i != 1) {
            return;
        }
        PlayerEvent playerEvent3 = new PlayerEvent();
        playerEvent3.type = 21;
        playerEvent3.playerIndex = this.playerIndex;
        playerEvent3.message = "TELVATOR_EVENT_TIMELINE_UPDATED";
        TelvaTorEngine.addEventToQueue(playerEvent3);
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPlayWhenReadyChanged(boolean z, int i) {
    }

    @Override // com.google.android.exoplayer2.Player.Listener
    public final void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int i) {
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onPositionDiscontinuity: PlayerIndex: ").append(this.playerIndex).append(", Reason: ").append(i).toString());
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.playerIndex = this.playerIndex;
        if (i != 1) {
            return;
        }
        Log.i("TELVATOR", LogBuilder.newLogBuilder("OldPosition: ").append(positionInfo.positionMs).append(", OldContent pos: ").append(positionInfo.contentPositionMs).toString());
        Log.i("TELVATOR", "NewPosition: " + positionInfo2.positionMs + ", NewContent pos: " + positionInfo2.contentPositionMs);
        playerEvent.type = 6;
        playerEvent.value1 = (float) positionInfo.positionMs;
        playerEvent.value2 = (float) positionInfo2.positionMs;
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
    public final void onVolumeChanged(float f) {
        Log.i("TELVATOR", LogBuilder.newLogBuilder("onVolumeChanged: PlayerIndex: ").append(this.playerIndex).append(", New Volume: ").append(f).toString());
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.type = 7;
        playerEvent.playerIndex = this.playerIndex;
        playerEvent.value3 = f;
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
        StreamPlayer streamPlayer = this.session;
        int i2 = videoSize.width;
        int i3 = videoSize.height;
        while (true) {
            if (i >= streamPlayer.videoTracks.size()) {
                break;
            }
            if (((VideoTrack) streamPlayer.videoTracks.get(i)).width != i2 || ((VideoTrack) streamPlayer.videoTracks.get(i)).height != i3) {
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

    public final void updateTracks() {
        ImmutableList<Tracks.Group> groups = this.player.getCurrentTracks().getGroups();
        this.session.textTracks = new ArrayList();
        this.session.videoTracks = new ArrayList();
        this.session.audioTracks = new ArrayList();
        for (int i = 0; i < groups.size(); i++) {
            Tracks.Group group = groups.get(i);
            for (int i2 = 0; i2 < group.length; i2++) {
                Format trackFormat = group.getTrackFormat(i2);
                String trackId = trackFormat.id;
                int type = group.getType();
                if (type != 1) {
                    if (type == 2) {
                        int i3 = trackFormat.width;
                        int i4 = trackFormat.height;
                        int i5 = trackFormat.bitrate;
                        float f = trackFormat.frameRate;
                        VideoTrack videoTrack = new VideoTrack(trackId, i3, i4, i5, f);
                        this.session.videoTracks.add(videoTrack);
                    } else if (type == 3) {
                        String str = trackFormat.language;
                        TextTrack textTrack = new TextTrack(trackId, str);
                        StreamPlayer streamPlayer = this.session;
                        streamPlayer.textTracks.add(textTrack);
                        // Default the preferred subtitle language to the first text track found
                        if (this.player.getTrackSelectionParameters().preferredTextLanguages.size() == 0) {
                            ExoPlayer exoPlayer = this.player;
                            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setPreferredTextLanguage(str).build());
                        }
                    }
                } else {
                    String str2 = trackFormat.language;
                    this.session.audioTracks.add(new AudioTrack(trackId, str2));
                }
            }
        }
    }
}
