/*
 * Tests engine-wide settings and lifetime: buffer durations set between two AddStream calls and
 * what each player then loads, bandwidth read through the activity's ConnectivityManager, and a
 * full Release followed by a fresh Init. Media for the buffer test comes from a StaticFileServer
 * on the media folder.
 */
package es.telvator.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.google.android.exoplayer2.Player;

import org.junit.Test;

import java.nio.file.Paths;

import standin.StaticFileServer;

import telvator.StreamPlayer;

public class StartAgainTest extends EngineHarness {

    @Test
    public void bufferSettingsApplyToPlayersAddedAfterwards() throws Exception {
        StaticFileServer server = new StaticFileServer(Paths.get("media"), 0);
        engine.TelvaTor_AddStream(false, true, false, false);
        // These limits are set after the first AddStream and before the second, so only the second
        // player is built with the 8000 ms maximum and 6000 ms minimum. The first player keeps
        // loading past 16000.
        engine.TelvaTor_SetMaxBufferDurationInMs(8000);
        engine.TelvaTor_SetMinBufferDurationInMs(6000);
        engine.TelvaTor_SetPlaybackBufferInMs(1000);
        engine.TelvaTor_AddStream(false, true, false, false);
        StreamPlayer before = engine.getPlayer(0);
        StreamPlayer after = engine.getPlayer(1);
        engine.TelvaTor_AddVideoContent(0, server.url("hls/master.m3u8"), 1);
        engine.TelvaTor_AddVideoContent(1, server.url("hls/master.m3u8"), 1);
        // Looping one 4 s item of 2 s segments, each player loads ahead while its load control
        // lets it: past the maximum by at most a segment and the next loop's first segment
        assertTrue(UnityHost.runUntil(() -> before.player.getTotalBufferedDuration() > 16000
                && after.player.getTotalBufferedDuration() >= 6000 && !after.player.isLoading(), 1500));
        // The buffered amount is sampled before server.stop, so the bound is checked against what
        // loaded while the server was still answering.
        long buffered = after.player.getTotalBufferedDuration();
        server.stop();
        assertTrue("buffered " + buffered, buffered <= 8000 + 4000);
    }

    @Test
    public void bandwidthIsReadFromTheActiveNetwork() {
        // The 5000 is the bandwidth the test setup starts with; setBandwidth then changes what the
        // active network reports.
        assertEquals(5000, engine.TelvaTor_GetNetworkBandwidth());
        UnityHost.setBandwidth(activity, 1200);
        assertEquals(1200, engine.TelvaTor_GetNetworkBandwidth());
        // Without an active network, the bandwidth reads 0.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("no active network", 0, engine.TelvaTor_GetNetworkBandwidth());
    }

    @Test
    public void releaseEndsEveryStreamAndStartsAgainFromZero() throws Exception {
        StreamPlayer first = addStream(true, SAMPLE);
        StreamPlayer second = addStream(true, SAMPLE);
        awaitEvent(3);
        // An error is queued by hand so the test can see Release empty the error queue too.
        TelvaTorEngine.addErrorToQueue(new telvator.ErrorEvent());
        engine.TelvaTor_Release();
        assertTrue(engine.players.isEmpty());
        assertTrue(engine.TelvaTor_IsEventQueueEmpty());
        assertTrue(engine.TelvaTor_IsErrorQueueEmpty());
        assertTrue(first.player.getPlaybackState() == Player.STATE_IDLE && second.player.getPlaybackState() == Player.STATE_IDLE);
        // After a new Init, the engine accepts streams again and numbers them from 0.
        engine.TelvaTor_Init("test-key", "test-app");
        StreamPlayer again = addStream(true, SAMPLE);
        assertEquals(0, again.playerIndex);
        assertEquals(1, engine.playerCount);
        awaitEvent(3);
    }
}
