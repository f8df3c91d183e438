/*
 * Base for the engine's Robolectric tests. Before each test it empties the engine's static queues,
 * clears the last event and error, and resets the bandwidth manager and StreamPlayer's buffer
 * sizes. It then starts the host and an initialised engine. Tests add streams through addStream
 * and wait on the queues with awaitEvent and awaitError, which run UnityHost frames and record
 * every event taken into events for failure messages.
 */
package es.telvator.unity.android;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.google.android.exoplayer2.DefaultLoadControl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import telvator.ErrorEvent;
import telvator.NetworkBandwidth;
import telvator.PlayerEvent;
import telvator.StreamPlayer;

/** Starts the engine as Unity does, and polls its queues frame by frame as a Unity script does. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineHarness {
    /**
     * Resolved against the working directory, so tests must run from the project root.
     */
    protected static final String SAMPLE = new File("media/sample.mp4").getAbsolutePath();
    protected final List<PlayerEvent> events = new ArrayList<>();
    protected Activity activity;
    protected TelvaTorEngine engine;

    @Before
    public void startEngine() {
        // Static state outlives a test in Robolectric's sandbox
        TelvaTorEngine.EventQueue.clear();
        TelvaTorEngine.ErrorQueue.clear();
        TelvaTorEngine.lastEvent = null;
        TelvaTorEngine.lastError = null;
        NetworkBandwidth.connectivityManager = null;
        // Restores the fields' initial values, so buffer sizes set by one test do not reach the
        // next test's players.
        StreamPlayer.maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
        StreamPlayer.minBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
        StreamPlayer.bufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        // The host must be started before the engine so that UnityPlayer.currentActivity already
        // holds this test's activity.
        activity = UnityHost.start();
        engine = new TelvaTorEngine();
        engine.launchTelvaTor();
        engine.TelvaTor_Init("test-key", "test-app");
    }

    protected StreamPlayer addStream(boolean autoplay, String... uris) throws InterruptedException {
        // The new stream is the last player, index playerCount - 1; the uris are added to it and
        // its StreamPlayer is returned.
        engine.TelvaTor_AddStream(autoplay, false, false, true);
        for (String uri : uris) {
            engine.TelvaTor_AddVideoContent(engine.playerCount - 1, uri, 0);
        }
        return engine.getPlayer(engine.playerCount - 1);
    }

    /** Takes events from the queue, frame by frame, until one that matches arrives. */
    protected PlayerEvent awaitEvent(Predicate<PlayerEvent> wanted) {
        // One-element array, because the lambda can only capture effectively final locals.
        PlayerEvent[] found = {null};
        UnityHost.runUntil(() -> {
            // Each GetEventType call takes one event into lastEvent. The loop stops at the first
            // match and leaves any later events queued for the next wait.
            while (found[0] == null && !engine.TelvaTor_IsEventQueueEmpty()) {
                engine.TelvaTor_GetEventType();
                events.add(TelvaTorEngine.lastEvent);
                found[0] = wanted.test(TelvaTorEngine.lastEvent) ? TelvaTorEngine.lastEvent : null;
            }
            return found[0] != null;
        }, 1500);
        // On failure, the message lists the types of every event taken so far.
        assertNotNull("wanted event, got " + types(), found[0]);
        return found[0];
    }

    protected PlayerEvent awaitEvent(int type, int playerIndex) {
        return awaitEvent(event -> event.type == type && event.playerIndex == playerIndex);
    }

    protected PlayerEvent awaitEvent(int type) {
        return awaitEvent(type, 0);
    }

    protected ErrorEvent awaitError() {
        // Waits up to 1500 frames for a queued error, then takes one error and returns it through
        // lastError.
        UnityHost.runUntil(() -> !engine.TelvaTor_IsErrorQueueEmpty(), 1500);
        engine.TelvaTor_GetErrorType();
        assertNotNull("an error", TelvaTorEngine.lastError);
        return TelvaTorEngine.lastError;
    }

    protected List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (PlayerEvent event : events) {
            types.add(event.type);
        }
        return types;
    }
}
