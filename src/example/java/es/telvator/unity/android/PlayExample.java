// The README's example. It plays Unity's part under Robolectric: it sets the activity, then calls
// the engine as a Unity script would, with the uris of -Dexample.uris (comma-separated; default:
// the bundled sample), once a frame updating the frame and draining both queues. The licence
// server's stand-in answers the check that a playlist's second item runs. -Dexample.native=true
// plays into the native-texture FrameBuffer. Not part of the default test run.
package es.telvator.unity.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.LicenseServer;
import telvator.StreamPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void play() throws Exception {
        // Must run first: it registers the decoders, creates the activity, sets
        // UnityPlayer.currentActivity and gives the network 5000 kbps.
        UnityHost.start();
        LicenseServer licenseServer = new LicenseServer(443);
        TelvaTorEngine engine = new TelvaTorEngine();
        engine.launchTelvaTor();
        engine.TelvaTor_Init("example-licence-key", "example");
        // StreamPlayer reads its static buffer sizes only when it builds its player, so these
        // settings come before the stream is added.
        engine.TelvaTor_SetMaxBufferDurationInMs(30000);
        engine.TelvaTor_SetMinBufferDurationInMs(15000);
        engine.TelvaTor_SetPlaybackBufferInMs(1000);
        engine.TelvaTor_SetUsingNativeTexture(Boolean.getBoolean("example.native"));
        // The first argument is autoplay, as in EngineHarness.addStream. It is false here, so
        // playback waits for TelvaTor_Play.
        engine.TelvaTor_AddStream(false, false, false, true);
        engine.TelvaTor_SetUnityTexture(7, 320, 180, 0, 0);
        // The default is resolved against the working directory. split does no trimming, so a
        // space after a comma stays part of the next uri.
        String uris = System.getProperty("example.uris", new File("media/sample.mp4").getAbsolutePath());
        for (String uri : uris.split(",")) {
            engine.TelvaTor_AddVideoContent(0, uri, 0);
            System.out.println("add " + uri + ": " + engine.TelvaTor_GetDebugLog(0));
        }
        System.out.println("bandwidth: " + engine.TelvaTor_GetNetworkBandwidth() + " kbps");
        engine.TelvaTor_Play(0);
        boolean ended = false;
        // At most 3000 frames of 33 ms, about 99 s of device clock; the loop ends early once a
        // type-8 event has been seen.
        for (int frame = 0; frame < 3000 && !ended; frame++) {
            UnityHost.frame(33);
            // UpdateFrame comes after the looper has run, so it sees this frame's decoded output.
            // It also runs before printFrame, whose native branch needs the buffer that
            // FrameBuffer.update allocates.
            engine.TelvaTor_UpdateFrame(0);
            // Prints frames 0, 100, 200 and so on.
            if (frame % 100 == 0) {
                printFrame(engine, frame);
            }
            // Drains the whole queue each frame. Each GetEventType takes the next event, and the
            // getters after it read that same event.
            while (!engine.TelvaTor_IsEventQueueEmpty()) {
                int type = engine.TelvaTor_GetEventType();
                System.out.println("event " + type + " player " + engine.TelvaTor_GetEventPlayerIndex()
                        + " [" + engine.TelvaTor_GetEventParam1() + ", " + engine.TelvaTor_GetEventParam2()
                        + ", " + engine.TelvaTor_GetEventParam3() + "] " + engine.TelvaTor_GetEventStringParam());
                if (type == 9) {
                    printTracks(engine);
                }
                // The loop stops after this frame's queues are drained, so later events and errors
                // are still printed.
                ended |= type == 8;
            }
            // Errors are only printed; they never end the loop.
            while (!engine.TelvaTor_IsErrorQueueEmpty()) {
                int code = engine.TelvaTor_GetErrorType();
                System.out.println("error " + code + " player " + engine.TelvaTor_GetErrorPlayerIndex()
                        + " " + engine.TelvaTor_GetErrorStringParam());
            }
        }
        // A final print, marked -1, after the loop.
        printFrame(engine, -1);
        // The engine is released before the licence server stops.
        engine.TelvaTor_Release();
        licenseServer.stop();
    }

    private static void printFrame(TelvaTorEngine engine, int frame) {
        StreamPlayer player = engine.getPlayer(0);
        if (player.nativeMode) {
            // The buffer holds width × height × 4 bytes of RGBA, so a 320×180 view gives 230400.
            System.out.println("frame " + frame + ": native buffer " + engine.TelvaTor_GetTextureFrameBuffer(0).capacity() + " bytes");
        } else {
            System.out.println("frame " + frame + ": drawn into texture " + player.textureManager.unityTextureId
                    + ", program " + player.textureManager.programId + ", framebuffer ready " + player.textureManager.framebufferReady);
        }
    }

    private static void printTracks(TelvaTorEngine engine) throws InterruptedException {
        // The counts are read again on each pass and reflect the engine's lists at the time of the
        // type-9 event.
        for (int i = 0; i < engine.TelvaTor_GetTrackCount(0); i++) {
            System.out.println("  video " + engine.TelvaTor_GetTrackID(0, i) + " " + engine.TelvaTor_GetTrackWidth(0, i) + "x"
                    + engine.TelvaTor_GetTrackHeight(0, i) + " " + engine.TelvaTor_GetTrackBitrate(0, i) + " bps "
                    + engine.TelvaTor_GetTrackFrameRate(0, i) + " fps");
        }
        for (int i = 0; i < engine.TelvaTor_GetAudioCount(0); i++) {
            System.out.println("  audio " + engine.TelvaTor_GetAudioID(0, i) + " " + engine.TelvaTor_GetAudioLanguage(0, i));
        }
        for (int i = 0; i < engine.TelvaTor_GetCaptionCount(0); i++) {
            System.out.println("  caption " + engine.TelvaTor_GetCaptionID(0, i) + " " + engine.TelvaTor_GetCaptionLanguage(0, i));
        }
    }
}
