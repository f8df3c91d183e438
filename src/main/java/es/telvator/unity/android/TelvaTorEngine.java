/*
 * Exposes a flat set of TelvaTor_ methods through which a Unity script drives one or more
 * StreamPlayer instances kept in an index-addressed list. launchTelvaTor captures the current
 * Unity activity, TelvaTor_Init stores the license details and starts an empty list, and each
 * TelvaTor_AddStream appends a player whose index is its list position. Almost every other call
 * resolves an index through getPlayer and forwards to that player. Players and the license check
 * report back by pushing PlayerEvent and ErrorEvent objects onto two static queues, which the
 * caller polls: test for emptiness, dequeue with a Get…Type call, then read the dequeued item
 * through the parameter getters. Releasing a stream compacts the list and renumbers the remaining
 * players, so indices held by the caller shift down.
 */
package es.telvator.unity.android;

import android.app.Activity;
import android.content.Context;
import android.opengl.Matrix;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.exoplayer2.util.MimeTypes;
import com.unity3d.player.UnityPlayer;

import telvator.ErrorEvent;
import telvator.ErrorMessages;
import telvator.ExternalTextureRenderer;
import telvator.FrameBuffer;
import telvator.LicenseChecker;
import telvator.LogBuilder;
import telvator.NetworkBandwidth;
import telvator.PlayerEvent;
import telvator.StreamPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class TelvaTorEngine {
    /**
     * Static, so every engine instance and every producer calling addEventToQueue share one queue.
     * It is drained one entry at a time by TelvaTor_GetEventType.
     */
    public static final LinkedList<PlayerEvent> EventQueue = new LinkedList<>();
    /**
     * Static like EventQueue; filled through addErrorToQueue, for example by the license result
     * mapping below, and drained one entry at a time by TelvaTor_GetErrorType.
     */
    public static final LinkedList<ErrorEvent> ErrorQueue = new LinkedList<>();
    public Activity activity;
    /**
     * statusMessage is overwritten by most entry points with the name of the call; packageName,
     * licenseKey and appIdentifier stay null until TelvaTor_Init and are read back by
     * TelvaTor_CheckLicense.
     */
    public String statusMessage = "Not data yet", packageName, licenseKey, appIdentifier;
    /**
     * A player's position in this list is the playerIndex used by every TelvaTor_ method; the
     * field stays null until TelvaTor_Init.
     */
    public ArrayList<StreamPlayer> players;
    /**
     * Both flags are read only when TelvaTor_AddStream builds a player, so changing them later
     * leaves existing players as they were.
     */
    public boolean openGl3Enabled = false;
    public boolean nativeTextureEnabled = false;
    /**
     * Kept equal to players.size(): AddStream uses it as the index of the player it has just
     * appended, ReleaseStream decrements it and Init resets it.
     */
    public int playerCount = 0;
    /**
     * Holds the most recently dequeued event. The event parameter getters read it, so
     * TelvaTor_GetEventType must be called first to advance it.
     */
    public static PlayerEvent lastEvent;
    /**
     * Holds the most recently dequeued error, read by the error parameter getters after
     * TelvaTor_GetErrorType.
     */
    public static ErrorEvent lastError;

    /**
     * Must run before TelvaTor_Init, which reads activity to get the package name.
     */
    public void launchTelvaTor() {
        try {
            this.activity = UnityPlayer.currentActivity;
            statusMessage = "TELVATOR: TelvaTorBridge_Success";
        } catch (Exception e) {
            Log.e("TELVATOR", e.getMessage());
        }
    }

    // Return debug log:
    public String TelvaTor_GetDebugLog(int playerIndex) {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return "NULL Player";
        }
        // Returns the player's own statusMessage, not the engine-level statusMessage that the
        // TelvaTor_ calls overwrite.
        return player.statusMessage;
    }

    public void TelvaTor_CheckLicense(int playerIndex, String licenseToken) {
        // These locals are the values stored by TelvaTor_Init, so Init must run before a license
        // check.
        String licenseKey = this.licenseKey, packageName = this.packageName, appIdentifier = this.appIdentifier;

        try {
            // The automatic-time check only logs a warning; the license check below runs either
            // way.
            if (!isTimeAutomatic(activity))
                Log.w("TELVATOR", "TELVATOR - WARNING: Please set the mobile date to automatic setting");
            int result = LicenseChecker.checkLicense(licenseKey, packageName, appIdentifier, licenseToken);

            // One ErrorEvent per call, tagged with the caller's index; it is queued for every
            // result except -1, so a -1 result leaves the error queue untouched.
            ErrorEvent e = new ErrorEvent();

            e.playerIndex = playerIndex;
            // Maps the checker result to an error code, e.g. 0 gives 1, 2 gives 0 and 7 gives 12;
            // any value not listed, such as 1 or 3, reaches default and queues code 2.
            switch (result) {
                case -2: {
                    e.code = 11;
                    addErrorToQueue(e);
                }
                // falls through to the success log
                case -1: {
                    Log.i("TELVATOR", "License request was successful");
                }

                break;

                case 0: {
                    e.code = 1;
                    addErrorToQueue(e);
                }
                break;

                case 2: {
                    e.code = 0;
                    addErrorToQueue(e);
                }
                break;

                case 4: {
                    e.code = 6;
                    addErrorToQueue(e);
                }
                break;

                case 5: {
                    e.code = 18;
                    addErrorToQueue(e);
                }
                break;

                case 6: {
                    e.code = 5;
                    addErrorToQueue(e);
                }
                break;

                case 7: {
                    e.code = 12;
                    addErrorToQueue(e);
                }
                break;

                default: {
                    e.code = 2;
                    addErrorToQueue(e);
                }

            }
        } catch (Exception e) {
            // A thrown exception is only logged, and no error is queued, so a caller polling the
            // error queue sees nothing for this check.
            Log.e("TELVATOR", "TELVATOR - ERROR: license key checking error");
            Log.e("TELVATOR", "TELVATOR - ERROR: " + e.getMessage());
        }
    }

    /**
     * Needs the activity from launchTelvaTor. Without it getPackageName throws, and the exception
     * text ends up in statusMessage. Each call starts a new, empty player list.
     */
    public void TelvaTor_Init(String licenseKey, String appIdentifier) {
        try {
            statusMessage = "InitTelvaTor";
            // getPackageName is the first call here that can throw; if it does, the key,
            // identifier and player list keep their previous values.
            this.packageName = activity.getPackageName();
            this.licenseKey = licenseKey;
            this.appIdentifier = appIdentifier;
            players = new ArrayList<StreamPlayer>();
            playerCount = 0;
        } catch (Exception e) {
            // The exception text is appended after "InitTelvaTor - " in statusMessage; nothing is
            // logged or queued.
            statusMessage = ErrorMessages.appendExceptionMessage(e, new StringBuilder(statusMessage + " - "));
        }
    }

    /**
     * Needs players from TelvaTor_Init and activity from launchTelvaTor, whose main looper backs
     * the new player's Handler.
     */
    public void TelvaTor_AddStream(boolean autoplay, boolean loopVideo, boolean loopPlaylist, boolean audioEnabled) throws InterruptedException {
        statusMessage = "TELVATOR: addStream, Autoplay: " + autoplay;
        // The player is built with playerCount as its index, which equals its list position once
        // it is appended on the next line.
        StreamPlayer newStream = new StreamPlayer(this,autoplay,playerCount,loopVideo,loopPlaylist,audioEnabled);
        players.add(newStream);
        // Mode, activity and Handler are all set before createPlayer runs. The texture manager
        // type follows nativeMode: ExternalTextureRenderer in normal mode, FrameBuffer in native
        // mode.
        players.get(playerCount).nativeMode = nativeTextureEnabled;
        players.get(playerCount).activity = this.activity;
        players.get(playerCount).playerHandler = new Handler(players.get(playerCount).activity.getMainLooper());
        if(!players.get(playerCount).nativeMode)
            players.get(playerCount).textureManager = new ExternalTextureRenderer(players.get(playerCount).audioEnabled);
        else
            players.get(playerCount).nativeTextureManager = new FrameBuffer();

        players.get(playerCount).createPlayer();
        // Guarded because in native mode no ExternalTextureRenderer was created above;
        // useVertexArrays is applied only after createPlayer.
        if(!nativeTextureEnabled)
            players.get(playerCount).textureManager.useVertexArrays = openGl3Enabled;
        // Incrementing last keeps every players.get(playerCount) call above pointing at the new
        // player.
        playerCount++;
    }

    public void TelvaTor_AddVideoContent(int playerIndex, String uri, int type) {
        statusMessage = "TELVATOR: addVideoContent, PlayerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            Log.i("TELVATOR", statusMessage + ", NULL");
            return;
        }
        // type is turned into a MIME string by getMimeType, e.g. 1 gives the HLS playlist type.
        player.addVideoContent(uri,getMimeType(type));
    }

    /**
     * urlIndex is passed to the player unchecked; only playerIndex is validated here.
     */
    public void TelvaTor_ChangeVideoContent(int playerIndex, int urlIndex) {
        statusMessage = "TELVATOR: TelvaTor_NextMediaItem, PlayerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            Log.i("TELVATOR", statusMessage + ", NULL");
            return;
        }
        player.changeVideoContent(urlIndex);
    }

    public void TelvaTor_ChangeVideoContentStringParam(int playerIndex, String url, int type, String licenseUrl, String customHeader, String licenseToken) {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null)
            return;
        // Unlike most entry points this one leaves statusMessage unchanged; URL, license URL, MIME
        // type, header and token go to the player in a single call.
        player.setVideoSource(url, licenseUrl, getMimeType(type), customHeader, licenseToken);
    }

    public void TelvaTor_RemoveVideoContent(int playerIndex, int urlIndex) {
        statusMessage = "TELVATOR: TelvaTor_NextMediaItem, PlayerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            Log.i("TELVATOR", statusMessage + ", NULL");
            return;
        }
        player.removeVideoContent(urlIndex);
    }

    public void TelvaTor_CleanPlaylist(int playerIndex) throws InterruptedException {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return;
        }
        player.cleanPlaylist();
    }

    public void TelvaTor_Play(int playerIndex) throws InterruptedException {
        // Play, seek, pause, stop, volume and speed share one pattern: record the call in
        // statusMessage, return silently on an unknown index, otherwise forward to the player.
        statusMessage = "TELVATOR: play, playerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.play();
    }

    public void TelvaTor_Seek(int playerIndex, long time) throws InterruptedException {
        statusMessage = "TELVATOR: seek, playerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.seek(time);
    }

    public void TelvaTor_Pause(int playerIndex) throws InterruptedException {
        statusMessage = "TELVATOR:  pause, playerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.pause();
    }

    public void TelvaTor_Stop(int playerIndex) throws InterruptedException {
        statusMessage = "TELVATOR: stop, playerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.stop();
    }

    public void TelvaTor_SetVolume(int playerIndex, float volume) throws InterruptedException {
        statusMessage = "TELVATOR: setVolume, playerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.setVolume(volume);
    }

    /**
     * The numeric getters from here on share one convention: -1 for an unknown index, otherwise
     * the player's value unchanged.
     */
    public long TelvaTor_GetVideoPosition(int playerIndex) {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    public long TelvaTor_GetVideoDuration(int playerIndex) {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return -1;
        }
        return player.getVideoDuration();
    }

    public float TelvaTor_GetPlaybackSpeedRate(int playerIndex) {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return -1;
        }
        return player.getPlaybackSpeed();
    }

    public int TelvaTor_GetVideoWidth(int playerIndex) {
        statusMessage = "TELVATOR: getVideoWidth, playerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return -1;
        }
        return player.getVideoWidth();
    }

    public int TelvaTor_GetVideoHeight(int playerIndex) {
        statusMessage = "TELVATOR getVideoHeight, playerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return -1;
        }
        return player.getVideoHeight();
    }

    public int TelvaTor_GetCurrentUrlIndex(int playerIndex) {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return -1;
        }
        return player.getCurrentUrlIndex();
    }

    public void TelvaTor_EnableABR(int playerIndex) throws InterruptedException {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return;
        }
        player.enableAbr();
    }

    public void TelvaTor_DisableABR(int playerIndex) throws InterruptedException {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return;
        }
        player.disableAbr();
    }

    public void TelvaTor_SetPlaybackSpeedRate(int playerIndex, float playbackSpeed) throws InterruptedException {
        statusMessage = "TELVATOR: setPlaybackSpeedRate, playerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.setPlaybackSpeed(playbackSpeed);
    }

    /**
     * Returns 0 once the view size is stored and -1 for an unknown index.
     */
    public int TelvaTor_SetUnityTexture(int texture, int width, int height, int resolution, int playerIndex) {
        statusMessage = "TELVATOR: Set Unity texture: " + texture + ", Width: " + width + ", Height: " + height;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return -1;
        }

        // In normal mode the Unity texture id goes to the ExternalTextureRenderer, which is
        // created here if it is missing; in native mode only a FrameBuffer is ensured and texture
        // is not stored.
        if(!player.nativeMode) {
            if(player.textureManager == null)
                player.textureManager = new ExternalTextureRenderer(player.audioEnabled);
            // Only the initial texture setup resets the MVP matrix to identity.
            // TelvaTor_UpdateUnityTexture leaves it unchanged.
            Matrix.setIdentityM(player.mvpMatrix, 0);
            // Cleared whenever a texture id is assigned, so the flag is false after every
            // SetUnityTexture or UpdateUnityTexture call on a normal-mode player.
            player.textureManager.framebufferReady = false;
            player.textureManager.unityTextureId = texture;
        } else {
            if(player.nativeTextureManager == null)
                player.nativeTextureManager = new FrameBuffer();
        }
        // The view size is stored in both modes.
        player.viewWidth = width;
        player.viewHeight = height;
        return 0;
    }

    /**
     * Same as TelvaTor_SetUnityTexture except that the MVP matrix is kept and nothing is
     * returned.
     */
    public void TelvaTor_UpdateUnityTexture(int texture, int width, int height, int playerIndex) {
        statusMessage = "TELVATOR: Update Unity texture: " + texture + ", Width: " + width + ", Height: " + height;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }

        if(!player.nativeMode) {
            if(player.textureManager == null)
                player.textureManager = new ExternalTextureRenderer(player.audioEnabled);
            player.textureManager.framebufferReady = false;
            player.textureManager.unityTextureId = texture;
        } else {
            if(player.nativeTextureManager == null)
                player.nativeTextureManager = new FrameBuffer();
        }
        player.viewWidth = width;
        player.viewHeight = height;
    }

    public void TelvaTor_UpdateFrame(int playerIndex) {
        statusMessage = "TELVATOR: Update Frame: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return;
        }
        player.updateFrame();
    }

    public void TelvaTor_SetUsingNativeTexture(boolean value) {
        // Affects only players added after this call, because TelvaTor_AddStream copies the flag
        // into each new player's nativeMode.
        nativeTextureEnabled = value;
    }

    public void TelvaTor_SetMaxBitrate(int playerIndex, int value) throws InterruptedException {
        statusMessage = "TELVATOR: TelvaTor_SetMaxBitrate: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return;
        }
        player.setMaxBitrate(value);
    }

    public void TelvaTor_SetMinBitrate(int playerIndex, int value) throws InterruptedException {
        statusMessage = "TELVATOR: TelvaTor_SetMinBitrate: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            return;
        }
        player.setMinBitrate(value);
    }
    /**
     * Returns the FrameBuffer's buffer for a native-mode player, and null for a normal-mode
     * player, an unknown index or a caught exception.
     */
    public ByteBuffer TelvaTor_GetTextureFrameBuffer(int playerIndex) {
        try
        {
            statusMessage = "TELVATOR: GetTextureFrameData: ";
            StreamPlayer player = getPlayer(playerIndex);
            if (player == null) {
                return null;
            }
            ByteBuffer buffer = null;
            try
            {
                if(player.nativeTextureManager != null)
                    buffer = player.nativeTextureManager.buffer;
            }
            catch (Exception e)
            {
                // Failures here are recorded on the player's statusMessage, which
                // TelvaTor_GetDebugLog returns, as well as in the log.
                player.statusMessage = player.statusMessage + ": " + e.getMessage();
                Log.e("TELVATOR", player.statusMessage);
            }
            return buffer;
        }
        catch (Exception e)
        {
            // Failures outside the inner block go to the engine's statusMessage instead.
            statusMessage = ErrorMessages.appendExceptionMessage(e, new StringBuilder(statusMessage + ": "));
            return null;
        }
    }

    /**
     * Polling order for errors: this check, then TelvaTor_GetErrorType, then the error getters,
     * which read lastError.
     */
    public boolean TelvaTor_IsErrorQueueEmpty() {
        statusMessage = "TELVATOR: IsErrorQueueEmpty";
        return ErrorQueue.isEmpty();
    }

    public int TelvaTor_GetErrorType() {
        statusMessage = "TELVATOR: getErrorType";
        if(ErrorQueue.isEmpty())
            return -1;
        else {
            // Dequeues the oldest error into lastError; on an empty queue the method returns -1
            // and lastError keeps the previous error.
            lastError = ErrorQueue.remove();
            return lastError.code;
        }
    }

    public int TelvaTor_GetErrorPlayerIndex() {
        statusMessage = "TELVATOR: getEventPlayerIndex";
        // Returns -1 only before any error has been dequeued; after that the last dequeued error's
        // index is returned, even when the queue is empty.
        if(lastError == null)
            return -1;
        else
            return lastError.playerIndex;
    }

    public float TelvaTor_GetErrorParam1() {
        statusMessage = "TELVATOR: getEventParam1";
        // Errors carry no numeric parameter
        return -1;
    }

    public String TelvaTor_GetErrorStringParam() {
        statusMessage = "TELVATOR: getEventParam1";
        if(lastError == null)
            return "-1";
        else
            return lastError.message;
    }

    public boolean TelvaTor_IsEventQueueEmpty() {
        statusMessage = "TELVATOR: isEventQueueEmpty";
        return EventQueue.isEmpty();
    }

    public int TelvaTor_GetEventType() {
        statusMessage = "TELVATOR: getEventType";
        if(EventQueue.isEmpty())
            return -1;
        else {
            // Dequeues the oldest event into lastEvent and returns its type. On an empty queue it
            // returns -1, and lastEvent still holds the earlier event, so the parameter getters
            // keep returning its values.
            lastEvent = EventQueue.remove();
            return lastEvent.type;
        }
    }

    public int TelvaTor_GetEventPlayerIndex() {
        statusMessage = "TELVATOR: getEventPlayerIndex";
        if(lastEvent == null)
            return -1;
        else
            return lastEvent.playerIndex;
    }

    /**
     * value1 to value3 feed Param1 to Param3; for the stream-release event, for example, Param1 is
     * the number of players that remain.
     */
    public float TelvaTor_GetEventParam1() {
        statusMessage = "TELVATOR: getEventParam1";
        if(lastEvent == null)
            return -1;
        else
            return lastEvent.value1;
    }

    public float TelvaTor_GetEventParam2() {
        statusMessage = "TELVATOR: getEventParam2";
        if(lastEvent == null)
            return -1;
        else
            return lastEvent.value2;
    }

    public float TelvaTor_GetEventParam3() {
        statusMessage = "TELVATOR: getEventParam3";
        if(lastEvent == null)
            return -1;
        else
            return lastEvent.value3;
    }

    public float TelvaTor_GetEventParam4() {
        statusMessage = "TELVATOR: getEventParam4";
        // Events carry no fourth parameter
        return -1;
    }

    public String TelvaTor_GetEventStringParam() {
        statusMessage = "TELVATOR: getEventParam1";
        if(lastEvent == null)
            return "-1";
        else
            return lastEvent.message;
    }

    public void TelvaTor_PrepareAgain(int playerIndex) throws InterruptedException {
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null)
            return;
        player.applyRepeatMode();
    }

    /**
     * Requires TelvaTor_Init and launchTelvaTor to have run, since it uses both players and
     * activity.
     */
    public void TelvaTor_Release() throws InterruptedException {

        // Walks from the last index down because ReleaseStream removes and renumbers. With three
        // players, releasing 2, then 1, then 0 always finds a player, whereas counting up releases
        // 0 and then 1 and leaves the player that shifted into slot 0.
        for (int i = players.size() - 1; i >= 0; --i) {
            TelvaTor_ReleaseStream(i);
        }

        // The list is already empty after the loop; clearing the queues also drops the release
        // events those calls just queued.
        players.clear();
        EventQueue.clear();
        ErrorQueue.clear();
        activity.releaseInstance();
    }

    public void TelvaTor_ReleaseStream(int playerIndex) throws InterruptedException {
        statusMessage = "TELVATOR: TelvaTor_NextMediaItem, PlayerIndex: " + playerIndex;
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {
            Log.i("TELVATOR", statusMessage + ", NULL");
            return;
        }

        // The player is released before it leaves the list, and playerCount is decremented so it
        // stays equal to players.size().
        player.release();
        players.remove(player);
        playerCount--;

        // Re-index the remaining players
        for (int i = 0; i < players.size(); i++) {
            // The player, its listener and its media source builder each hold their own copy of
            // the index, so all three are rewritten; e.g. releasing index 1 of 3 turns old index 2
            // into 1.
            player = players.get(i);
            player.playerIndex = i;
            player.playerListener.playerIndex = i;
            player.mediaSourceBuilder.streamIndex = i;
        }

        statusMessage = "TELVATOR, TelvaTor_ReleaseStream: PlayerIndex: " + playerIndex;
        Log.i("TELVATOR", statusMessage + ", list size: " + players.size());
        PlayerEvent event = new PlayerEvent();
        // Event 10 carries the index that was released and, in value1, the count after release;
        // e.g. releasing index 1 of 3 gives playerIndex 1 and value1 2.
        event.type = 10;
        event.playerIndex = playerIndex;
        event.value1 = playerCount;
        event.message = "TELVATOR_EVENT_ON_STREAM_RELEASE: Parameter 1: Number of player after releasing";
        addEventToQueue(event);
    }

    /**
     * Static so players can report without an engine reference; entries stay until they are
     * dequeued or TelvaTor_Release clears the queue.
     */
    public static void addErrorToQueue(ErrorEvent error) {
        ErrorQueue.add(error);
    }

    public static void addEventToQueue(PlayerEvent event) {
        EventQueue.add(event);
    }

    public static boolean isTimeAutomatic(Context c) {
        // AUTO_TIME is read with a default of 0 when unset, so only a stored value of 1 counts as
        // automatic.
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public boolean TelvaTor_IsWatermarkNeeded() {
        // Reads static LicenseChecker state, which is shared by all players rather than kept per
        // index.
        return LicenseChecker.watermarkRequired;
    }

    public int TelvaTor_GetPlaybackDurationLimit() {
        return LicenseChecker.durationLimitSeconds;
    }

    /**
     * Returns null for any index outside the list, which every TelvaTor_ entry point turns into
     * an early return or a -1 / "" result. The list only exists after TelvaTor_Init.
     */
    public final StreamPlayer getPlayer(int playerIndex) {
        // Both bounds are checked, so -1 and playerCount itself give null; e.g. with two players
        // only indices 0 and 1 resolve.
        if(playerIndex < 0 || playerIndex >= players.size())
            return null;
        return players.get(playerIndex);
    }
    
    public String getMimeType (int type) {
        // Only 1 (HLS playlist) and 2 (DASH manifest) map to a MIME type; every other value falls
        // to the default.
        switch (type) {
            case 1:
                return MimeTypes.APPLICATION_M3U8;
            case 2:
                return MimeTypes.APPLICATION_MPD;
            default: return "";
        }
    }

    // Network Bandwidth
    public int TelvaTor_GetNetworkBandwidth() {
        // Reads from activity, so launchTelvaTor must have run first.
        return NetworkBandwidth.getDownstreamKbps(activity);
    }

    // Video track selection
    public void TelvaTor_SelectTrack(int playerIndex, int trackIndex) throws InterruptedException {
        // trackIndex is passed to the player unchecked here and in the track getters below; only
        // playerIndex is validated, with -1 or an empty string returned for an unknown player.
        statusMessage = "TELVATOR: TelvaTor_SelectTrack: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.selectVideoTrack(trackIndex);
    }

    // Audio Selection:
    public void TelvaTor_SelectAudioTrack(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: SelectAudioTrack";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.setAudioTrack(trackIndex);

    }
    // Caption selection
    public void TelvaTor_SelectCaptionTrack(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: SelectCaptionTrack";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.setTextTrack(trackIndex);
    }

    // Enable or disable captions
    public void TelvaTor_EnableCaptions(int playerIndex, boolean enabled) throws InterruptedException {
        statusMessage = "TELVATOR: EnableCaptions";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return;
        }
        player.setSubtitlesEnabled(enabled);
    }

    // Get audio traks number
    public int TelvaTor_GetAudioCount(int playerIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetAudioCount: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return -1;
        }
        return player.getAudioTrackCount();
    }

    // Get audio track ID
    public String TelvaTor_GetAudioID(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetAudioID: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return "";
        }

        return player.getAudioTrackName(trackIndex);
    }

    // Get audio track language
    public String TelvaTor_GetAudioLanguage(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetAudioLanguage: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return "";
        }

        return player.getAudioTrackLanguage(trackIndex);
    }

    // Get caption tracks number
    public int TelvaTor_GetCaptionCount(int playerIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetCaptionCount: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return -1;
        }

        return player.getTextTrackCount();
    }

    // Get caption track ID
    public String TelvaTor_GetCaptionID(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetCaptionID: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return "";
        }

        return player.getTextTrackName(trackIndex);
    }

    // Get text track language
    public String TelvaTor_GetCaptionLanguage(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetCaptionLanguage: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return "";
        }

        return player.getTextTrackLanguage(trackIndex);
    }

    // Get video traks number
    public int TelvaTor_GetTrackCount(int playerIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetTrackCount: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return -1;
        }
        return player.getVideoTrackCount();
    }


    // Get video track ID
    public String TelvaTor_GetTrackID(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetTrackID: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return "";
        }

        return player.getVideoTrackId(trackIndex);
    }


    // Get video track bitrate
    public int TelvaTor_GetTrackBitrate(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetTrackBitrate: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return -1;
        }

        return player.getVideoTrackBitrate(trackIndex);
    }


    // Get video track height
    public int TelvaTor_GetTrackHeight(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetTrackHeight: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return -1;
        }

        return player.getVideoTrackHeight(trackIndex);
    }

    // Get video track frame rate
    public float TelvaTor_GetTrackFrameRate(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetTrackFrameRate: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return -1;
        }

        return player.getVideoTrackFrameRate(trackIndex);
    }




    // Get video track width
    public int TelvaTor_GetTrackWidth(int playerIndex, int trackIndex) throws InterruptedException {
        statusMessage = "TELVATOR: GetTrackWidth: ";
        StreamPlayer player = getPlayer(playerIndex);
        if (player == null) {

            return -1;
        }

        return player.getVideoTrackWidth(trackIndex);
    }

    public void TelvaTor_SetOpenGLVersion(boolean is3) {
        Log.i("TELVATOR","GLVERSION IS 3: " + is3);
        this.openGl3Enabled = is3;
    }

    public void TelvaTor_SetMaxBufferDurationInMs(int maxBufferMs) {
        // The three buffer values are static on StreamPlayer, so they are shared by all players;
        // none of these setters takes a playerIndex.
        StreamPlayer.maxBufferMs = maxBufferMs;
        Log.d("LoadController", LogBuilder.newLogBuilder("Maximum buffer duration set to: ").append(StreamPlayer.maxBufferMs).append(" ms").toString());
        // 90000 ms is 1.5 minutes; a larger value is still stored, and only a warning is logged.
        if (StreamPlayer.maxBufferMs > 90000)
            Log.w("LoadController", "Maximum buffer duration greater than 1.5 minutes could affect the performance");
    }

    public void TelvaTor_SetMinBufferDurationInMs(int minBufferMs) {
        // Not compared with maxBufferMs here, so the two setters may be called in either order.
        StreamPlayer.minBufferMs = minBufferMs;
        Log.d("LoadController", LogBuilder.newLogBuilder("Minimum buffer duration set to: ").append(StreamPlayer.minBufferMs).append(" ms").toString());
    }

    public void TelvaTor_SetPlaybackBufferInMs(int bufferForPlaybackMs) {
        StreamPlayer.bufferForPlaybackMs = bufferForPlaybackMs;
        Log.d("LoadController", LogBuilder.newLogBuilder("Initial playback buffer duration set to: ").append(StreamPlayer.bufferForPlaybackMs).append(" ms").toString());
    }
}
