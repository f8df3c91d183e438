/*
 * Tests the TelvaTorEngine plug-in on local media. Each test adds streams with the harness's
 * addStream, drives them through TelvaTor_ calls, and checks the ExoPlayer state or the events
 * queued for Unity. Events are collected in the harness's events list and awaited by type with
 * awaitEvent; errors are awaited with awaitError. The cases cover start-up and Init, how
 * per-stream flags shape the player, playlist edits, the asset fall-back, transport calls, calls
 * from another thread, event order, error reporting, renumbering on release, unknown indexes and
 * empty queues.
 */
package es.telvator.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import telvator.ErrorEvent;
import telvator.PlayerEvent;
import telvator.StreamPlayer;

/**
 * Each test starts from the activity, engine and events that EngineHarness provides, and SAMPLE is
 * a path to a playable local file.
 */
public class LocalPlaybackTest extends EngineHarness {

    @Test
    public void startKeepsTheActivityAndReportsEachPlayersStatus() throws Exception {
        // The harness's start-up is expected to keep the very same activity object and copy its
        // package name, along with the licence key and app identifier it was given.
        assertSame(activity, engine.activity);
        assertEquals(activity.getPackageName(), engine.packageName);
        assertEquals("test-key", engine.licenseKey);
        assertEquals("test-app", engine.appIdentifier);
        // With no stream yet, index 0 answers the "NULL Player" fallback instead of a log line.
        assertEquals("NULL Player", engine.TelvaTor_GetDebugLog(0));
        addStream(false, SAMPLE);
        // After one stream with SAMPLE, index 0's debug log is the addVideoContent line with the
        // uri appended.
        assertEquals("TELVATOR: addVideoContent, uri: " + SAMPLE, engine.TelvaTor_GetDebugLog(0));
        // After a second Init, index 0 falls back to "NULL Player" again and the next stream is
        // numbered 0, so Init starts the player list afresh.
        engine.TelvaTor_Init("test-key", "test-app");
        assertEquals("NULL Player", engine.TelvaTor_GetDebugLog(0));
        assertEquals("a new list numbers its streams from zero", 0, addStream(false).playerIndex);

        // This engine never went through the harness's start-up. Init is expected to leave players
        // null and put a message starting "InitTelvaTor - " in statusMessage.
        TelvaTorEngine unlaunched = new TelvaTorEngine();
        unlaunched.TelvaTor_Init("test-key", "test-app");
        assertTrue(unlaunched.statusMessage, unlaunched.statusMessage.startsWith("InitTelvaTor - "));
        assertNull(unlaunched.players);
    }

    @Test
    public void addStreamBuildsEachPlayerFromItsFlags() throws Exception {
        // Both global settings come before the streams are added, because TextureTest shows such
        // settings reach only streams added afterwards.
        engine.TelvaTor_SetUsingNativeTexture(false);
        engine.TelvaTor_SetOpenGLVersion(true);
        // Going by the assertions below: the first flag matches playWhenReady, and the second
        // picks REPEAT_MODE_ONE when true and REPEAT_MODE_ALL when false. When the last two flags
        // are both false, the audio track type is disabled; when both are true, it is not.
        engine.TelvaTor_AddStream(false, true, false, false);
        engine.TelvaTor_AddStream(true, false, true, true);
        StreamPlayer first = engine.getPlayer(0);
        StreamPlayer second = engine.getPlayer(1);
        // The listener holds its own copy of the index, and it must match the player's.
        assertEquals(2, engine.playerCount);
        assertEquals(1, second.playerIndex);
        assertEquals(1, second.playerListener.playerIndex);
        // useVertexArrays reflects SetOpenGLVersion(true), which was made before this stream
        // existed.
        assertTrue(first.textureManager.useVertexArrays);
        assertFalse(first.player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ONE, first.player.getRepeatMode());
        assertTrue(first.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        assertTrue(second.player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ALL, second.player.getRepeatMode());
        assertFalse(second.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        // With audio disabled, ExoPlayer reports no audio format even once the item has reached
        // the type 0 event.
        engine.TelvaTor_AddVideoContent(0, SAMPLE, 0);
        awaitEvent(0);
        assertNull(first.player.getAudioFormat());
    }

    @Test
    public void playlistCallsChangeTheItems() throws Exception {
        // One type 1 event is expected for each added item, with value1 reading 1 and then 2 as
        // the second SAMPLE is added.
        StreamPlayer stream = addStream(false, SAMPLE, SAMPLE);
        assertEquals(1f, awaitEvent(1).value1, 0f);
        assertEquals(2f, awaitEvent(1).value1, 0f);
        engine.TelvaTor_ChangeVideoContent(0, 1);
        assertEquals(1, engine.TelvaTor_GetCurrentUrlIndex(0));
        // Removing item 0 while item 1 is current leaves one item, and the current index shifts
        // down from 1 to 0.
        engine.TelvaTor_RemoveVideoContent(0, 0);
        assertEquals(1, stream.player.getMediaItemCount());
        assertEquals(0, engine.TelvaTor_GetCurrentUrlIndex(0));
        engine.TelvaTor_CleanPlaylist(0);
        assertEquals(0, stream.player.getMediaItemCount());

        // Kind 2 with the three trailing strings should give the current item a Widevine DRM
        // configuration. The licence URI comes from the fourth argument, and the single request
        // header is built from the last two.
        engine.TelvaTor_ChangeVideoContentStringParam(0, "http://127.0.0.1:9/drm.mpd", 2,
                "https://drm.example/licence", "X-Licence-Token", "token-1");
        MediaItem.DrmConfiguration drm = stream.player.getCurrentMediaItem().localConfiguration.drmConfiguration;
        assertEquals(C.WIDEVINE_UUID, drm.scheme);
        assertEquals("https://drm.example/licence", String.valueOf(drm.licenseUri));
        assertEquals(Collections.singletonMap("X-Licence-Token", "token-1"), drm.licenseRequestHeaders);
    }

    @Test
    public void assetPathMissingFromTheAssetsPlaysFromExternalStorage() throws Exception {
        // The copy sits at clips/sample.mp4 under external storage, which is the same relative
        // path that follows "!/assets/" in the apk path below.
        File copy = new File(Environment.getExternalStorageDirectory(), "clips/sample.mp4");
        copy.getParentFile().mkdirs();
        Files.copy(Paths.get(SAMPLE), copy.toPath());
        // That path is not among the app's assets, so the item's uri is expected to be the file
        // URI of the copy, and the item still plays up to type 0.
        StreamPlayer stream = addStream(false, "/data/app/game.apk!/assets/clips/sample.mp4");
        assertEquals(Uri.fromFile(copy), stream.player.getMediaItemAt(0).localConfiguration.uri);
        awaitEvent(0);
        // A plain asset name, without the marker, takes the same fall-back
        stream = addStream(false, "clips/sample.mp4");
        assertEquals(Uri.fromFile(copy), stream.player.getMediaItemAt(0).localConfiguration.uri);
    }

    @Test
    public void transportCallsDriveThePlayer() throws Exception {
        addStream(false, SAMPLE);
        awaitEvent(0);
        // SAMPLE is expected to last about 3000 ms, give or take 100, at 160 by 90.
        assertEquals(3000, engine.TelvaTor_GetVideoDuration(0), 100);
        assertEquals(160, engine.TelvaTor_GetVideoWidth(0));
        assertEquals(90, engine.TelvaTor_GetVideoHeight(0));
        engine.TelvaTor_Play(0);
        // Play is answered by a type 3 event with value1 1. Pause, further down, is answered by
        // type 4 with value1 0.
        assertEquals(1f, awaitEvent(3).value1, 0f);
        engine.TelvaTor_Seek(0, 1500);
        // The seek target comes back in value2, and the position read afterwards is at least that
        // far.
        assertEquals(1500f, awaitEvent(6).value2, 0f);
        assertTrue(engine.TelvaTor_GetVideoPosition(0) >= 1500);
        engine.TelvaTor_Pause(0);
        assertEquals(0f, awaitEvent(4).value1, 0f);
        engine.TelvaTor_SetVolume(0, 0.5f);
        // The volume is reported in value3 of a type 7 event, whereas the speed rate is simply
        // read back.
        assertEquals(0.5f, awaitEvent(7).value3, 0f);
        engine.TelvaTor_SetPlaybackSpeedRate(0, 1.5f);
        assertEquals(1.5f, engine.TelvaTor_GetPlaybackSpeedRate(0), 0f);
        engine.TelvaTor_Stop(0);
        awaitEvent(5);
        // Events are cleared after Stop, so the type 0 awaited next can only come from
        // PrepareAgain.
        events.clear();
        engine.TelvaTor_PrepareAgain(0);
        awaitEvent(0);
    }

    @Test
    public void callsFromUnitysOwnThreadRunOnThePlayersLooper() throws Exception {
        addStream(false, SAMPLE);
        awaitEvent(0);
        // The seek and the position read run together on a separate plain thread, not on the
        // test's thread.
        FutureTask<Long> call = new FutureTask<>(() -> {
            engine.TelvaTor_Seek(0, 1000);
            return engine.TelvaTor_GetVideoPosition(0);
        });
        new Thread(call).start();
        // The test thread keeps UnityHost.runUntil going for up to 500 while the call completes.
        // The seek must take effect before the read, so the call returns exactly 1000.
        UnityHost.runUntil(call::isDone, 500);
        assertEquals(1000L, (long) call.get());
    }

    @Test
    public void playingToTheEndQueuesEachEventInOrder() throws Exception {
        addStream(true, SAMPLE);
        awaitEvent(8);
        // Type 21 events may appear any number of times, so the test only checks that one appeared
        // and then drops them. What remains must be exactly this sequence.
        assertTrue(types().contains(21));
        events.removeIf(event -> event.type == 21);
        assertEquals(Arrays.asList(1, 13, 9, 2, 0, 3, 8), types());
        // After the filtering, index 4 holds the type 0 event and index 3 holds the type 2 event,
        // whose value1 and value2 carry the 160 by 90 size.
        PlayerEvent ready = events.get(4);
        assertEquals(Arrays.asList(1f, 0f, 1f), Arrays.asList(ready.value1, ready.value2, ready.value3));
        assertEquals(Arrays.asList(160f, 90f), Arrays.asList(events.get(3).value1, events.get(3).value2));
        // The engine's own event queue names player 0 as well.
        assertEquals(0, engine.TelvaTor_GetEventPlayerIndex());
    }

    @Test
    public void playerErrorsReachTheErrorQueue() throws Exception {
        // pom.xml is not media, so playback ends in an error, and the error string starts with
        // "onPlayerError: error [" followed by that error's code.
        addStream(true, new File("pom.xml").getAbsolutePath());
        ErrorEvent unplayable = awaitError();
        assertEquals(0, engine.TelvaTor_GetErrorPlayerIndex());
        assertTrue(unplayable.message, engine.TelvaTor_GetErrorStringParam().startsWith("onPlayerError: error [" + unplayable.code + "]"));

        // A missing file gets an unplayable uri, read as a network address
        addStream(true, "/missing/clip.mp4");
        // This is the second stream, at index 1, so the error's player index reads 1, and both its
        // code and its name are pinned.
        assertEquals(11, awaitError().code);
        assertEquals(1, engine.TelvaTor_GetErrorPlayerIndex());
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", engine.TelvaTor_GetErrorStringParam());
    }

    @Test
    public void releaseStreamRenumbersTheLaterPlayers() throws Exception {
        addStream(false);
        addStream(false);
        StreamPlayer last = addStream(false);
        // Releasing the middle one of three streams is answered by a type 10 event for index 1,
        // with value1 reading 2.
        engine.TelvaTor_ReleaseStream(1);
        PlayerEvent released = awaitEvent(10, 1);
        assertEquals(2f, released.value1, 0f);
        // The last stream moves down to index 1. The index has to be renumbered in each place that
        // keeps a copy: the player, its listener and its media source builder.
        assertEquals(2, engine.playerCount);
        assertSame(last, engine.getPlayer(1));
        assertEquals(1, last.playerIndex);
        assertEquals(1, last.playerListener.playerIndex);
        assertEquals(1, last.mediaSourceBuilder.streamIndex);
        // New content for index 1 must reach the stream that moved there, and its type 1 event
        // reads value1 1.
        engine.TelvaTor_AddVideoContent(1, SAMPLE, 0);
        assertEquals(1f, awaitEvent(1, 1).value1, 0f);
    }

    @Test
    public void unknownPlayerIndexGivesTheFallbacks() throws Exception {
        addStream(false);
        // Both -1 and 1 (one past the only stream) miss. Each getter answers its fallback, while
        // Play and ReleaseStream have no effect, so one player remains and nothing is queued.
        for (int index : new int[]{-1, 1}) {
            assertEquals("NULL Player", engine.TelvaTor_GetDebugLog(index));
            assertEquals(-1, engine.TelvaTor_GetVideoPosition(index));
            assertEquals(-1, engine.TelvaTor_GetVideoDuration(index));
            assertEquals(-1, engine.TelvaTor_GetVideoWidth(index));
            assertEquals(-1, engine.TelvaTor_GetCurrentUrlIndex(index));
            assertEquals(-1, engine.TelvaTor_GetTrackCount(index));
            assertEquals("", engine.TelvaTor_GetAudioID(index, 0));
            assertEquals(-1, engine.TelvaTor_SetUnityTexture(1, 2, 2, 0, index));
            assertNull(engine.TelvaTor_GetTextureFrameBuffer(index));
            engine.TelvaTor_Play(index);
            engine.TelvaTor_ReleaseStream(index);
        }
        assertEquals(1, engine.players.size());
        assertTrue(engine.TelvaTor_IsEventQueueEmpty());
    }

    @Test
    public void emptyQueuesAnswerMinusOneAndKeepTheLastEntry() throws Exception {
        // With both queues empty, numeric getters answer -1 and string getters answer "-1".
        assertEquals(-1, engine.TelvaTor_GetEventType());
        assertEquals(-1, engine.TelvaTor_GetEventPlayerIndex());
        assertEquals(-1f, engine.TelvaTor_GetEventParam1(), 0f);
        assertEquals("-1", engine.TelvaTor_GetEventStringParam());
        assertEquals(-1, engine.TelvaTor_GetErrorType());
        assertEquals(-1, engine.TelvaTor_GetErrorPlayerIndex());
        assertEquals("-1", engine.TelvaTor_GetErrorStringParam());
        addStream(false, SAMPLE);
        awaitEvent(1);
        // The loop only ends because each GetEventType call takes an event off the queue.
        while (!engine.TelvaTor_IsEventQueueEmpty()) {
            engine.TelvaTor_GetEventType();
        }
        // Once the queue is drained, the type reads -1 again, but param1 still gives the value of
        // lastEvent, the last event taken, while param4 reads -1.
        PlayerEvent last = TelvaTorEngine.lastEvent;
        assertEquals(-1, engine.TelvaTor_GetEventType());
        assertEquals(last.value1, engine.TelvaTor_GetEventParam1(), 0f);
        assertEquals(-1f, engine.TelvaTor_GetEventParam4(), 0f);
    }
}
