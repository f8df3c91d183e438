/*
 * Tests streaming playback of HLS, DASH and progressive files served over HTTP by a
 * StaticFileServer on the media folder, which is started before and stopped after every test. The
 * cases check the tracks and ids each format lists and how MediaSourceCreator picks a factory from
 * the uri or a kind. They also check that a refused kind and a failed request are reported while
 * later content still plays, and that video, audio and caption choices reach ExoPlayer's current
 * tracks. The helper selected reads those current tracks.
 */
package es.telvator.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.Paths;
import java.util.Arrays;

import standin.StaticFileServer;
import telvator.MediaSourceCreator;
import telvator.PlayerEvent;
import telvator.StreamPlayer;

public class StreamingTest extends EngineHarness {
    private StaticFileServer server;

    @Before
    public void startServer() throws Exception {
        server = new StaticFileServer(Paths.get("media"), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void hlsAndDashListTheirTracks() throws Exception {
        // The last argument of AddVideoContent is the kind: as kindRulesOfMediaSourceCreator shows
        // through getMimeType, 1 means HLS and 2 means DASH.
        engine.TelvaTor_AddStream(false, false, false, true);
        engine.TelvaTor_AddVideoContent(0, server.url("hls/master.m3u8"), 1);
        engine.TelvaTor_AddStream(false, false, false, true);
        engine.TelvaTor_AddVideoContent(1, server.url("dash/manifest.mpd"), 2);
        // Waits until a type 0 event has arrived from each of the two players.
        awaitEvent(event -> event.type == 0 && events.stream().filter(ready -> ready.type == 0).count() == 2);
        for (int i = 0; i < 2; i++) {
            int player = i;
            PlayerEvent ready = events.stream().filter(event -> event.type == 0 && event.playerIndex == player).findFirst().get();
            // Each player's type 0 event reads 2 in all three values. Both sources offer a 160x90
            // and a 320x180 rendition, with audio and captions in "en" and "es".
            assertEquals(Arrays.asList(2f, 2f, 2f), Arrays.asList(ready.value1, ready.value2, ready.value3));
            assertEquals(2, engine.TelvaTor_GetTrackCount(i));
            assertEquals(Arrays.asList(160, 90, 320, 180), Arrays.asList(engine.TelvaTor_GetTrackWidth(i, 0),
                    engine.TelvaTor_GetTrackHeight(i, 0), engine.TelvaTor_GetTrackWidth(i, 1), engine.TelvaTor_GetTrackHeight(i, 1)));
            assertTrue(engine.TelvaTor_GetTrackBitrate(i, 0) < engine.TelvaTor_GetTrackBitrate(i, 1));
            assertEquals(15f, engine.TelvaTor_GetTrackFrameRate(i, 1), 0f);
            assertEquals(Arrays.asList("en", "es"), Arrays.asList(engine.TelvaTor_GetAudioLanguage(i, 0), engine.TelvaTor_GetAudioLanguage(i, 1)));
            assertEquals(Arrays.asList("en", "es"), Arrays.asList(engine.TelvaTor_GetCaptionLanguage(i, 0), engine.TelvaTor_GetCaptionLanguage(i, 1)));
        }
        // The two formats give different ids for the same layout. The HLS audio and caption ids
        // are named, DASH gives its own ids, and the first HLS rendition's bitrate is 110000.
        assertEquals(Arrays.asList("0", "1", "audio:Espanol", "subs:English", "110000"), Arrays.asList(engine.TelvaTor_GetTrackID(0, 0),
                engine.TelvaTor_GetTrackID(0, 1), engine.TelvaTor_GetAudioID(0, 1), engine.TelvaTor_GetCaptionID(0, 0),
                String.valueOf(engine.TelvaTor_GetTrackBitrate(0, 0))));
        assertEquals(Arrays.asList("1", "3", "subs_es"), Arrays.asList(engine.TelvaTor_GetTrackID(1, 1),
                engine.TelvaTor_GetAudioID(1, 1), engine.TelvaTor_GetCaptionID(1, 1)));
    }

    @Test
    public void kindGuessedFromTheUriPlaysAPlaylistThrough() throws Exception {
        // No kind is given, so each item's kind must be worked out from its uri: a progressive
        // mp4, then HLS, then DASH.
        StreamPlayer stream = addStream(true, server.url("sample.mp4"), server.url("hls/master.m3u8"), server.url("dash/manifest.mpd"));
        // The mp4 is the first item, its type 0 event reads value1 1, and it has a single track.
        assertEquals(1f, awaitEvent(0).value1, 0f);
        assertEquals(1, engine.TelvaTor_GetTrackCount(0));
        awaitEvent(12);
        awaitEvent(3);
        // The last four events must be types 20, 12, 0 and 3, in that order, with item 1 now
        // current.
        assertEquals(Arrays.asList(20, 12, 0, 3), types().subList(types().size() - 4, types().size()));
        assertEquals(1, engine.TelvaTor_GetCurrentUrlIndex(0));
        // Waits for stream.textTracks to hold two entries before expecting a track count of 2.
        UnityHost.runUntil(() -> stream.textTracks.size() == 2, 1000);
        assertEquals(2, engine.TelvaTor_GetTrackCount(0));
        engine.TelvaTor_ChangeVideoContent(0, 2);
        assertEquals(2, engine.TelvaTor_GetCurrentUrlIndex(0));
        awaitEvent(0);
        assertEquals("dash's own ids", "3", engine.TelvaTor_GetAudioID(0, 1));
    }

    @Test
    public void kindRulesOfMediaSourceCreator() throws Exception {
        // With an empty kind, the extension decides. A kind from getMimeType(1) or getMimeType(2)
        // overrides the .mp4 extension. isLocalUri treats a bare path as local and an upper-case
        // HTTPS scheme as remote.
        MediaSourceCreator creator = new MediaSourceCreator(activity, 0);
        assertTrue(creator.createMediaSourceFactory("http://h/a.m3u8", "") instanceof HlsMediaSource.Factory);
        assertTrue(creator.createMediaSourceFactory("http://h/a.mpd", "") instanceof DashMediaSource.Factory);
        assertTrue(creator.createMediaSourceFactory("http://h/a.mp4", "") instanceof ProgressiveMediaSource.Factory);
        assertTrue(creator.createMediaSourceFactory("http://h/a.mp4", engine.getMimeType(1)) instanceof HlsMediaSource.Factory);
        assertTrue(creator.createMediaSourceFactory("http://h/a.mp4", engine.getMimeType(2)) instanceof DashMediaSource.Factory);
        assertTrue(creator.isLocalUri("/sdcard/a.mp4"));
        assertFalse(creator.isLocalUri("HTTPS://h/a.mp4"));
    }

    @Test
    public void unacceptedKindAndMissingFileAreReportedAndPlayingGoesOn() throws Exception {
        StreamPlayer stream = addStream(true, server.url("smooth.ism/Manifest"));
        // The Smooth Streaming manifest is refused, and the stream's statusMessage ends with the
        // quoted invalid-protocol text.
        assertTrue(stream.statusMessage, stream.statusMessage.endsWith(" - Invalid streaming protocol: '1'"));
        // A file the server does not have produces an error named ERROR_CODE_IO_BAD_HTTP_STATUS.
        engine.TelvaTor_AddVideoContent(0, server.url("missing.mp4"), 0);
        assertTrue(awaitError().message, engine.TelvaTor_GetErrorStringParam().contains("ERROR_CODE_IO_BAD_HTTP_STATUS"));
        // After the playlist is cleaned, a good item on the same stream still plays up to type 3.
        engine.TelvaTor_CleanPlaylist(0);
        engine.TelvaTor_AddVideoContent(0, server.url("sample.mp4"), 0);
        awaitEvent(3);
    }

    @Test
    public void videoSelectionPinsBoundsAndFollowsTheVideoSize() throws Exception {
        StreamPlayer stream = addStream(false, server.url("hls/master.m3u8"));
        awaitEvent(0);
        // Before any choice is made, selectedTrackIndex follows the rendition on show: 0 when the
        // width is 160, and 1 otherwise.
        int shown = engine.TelvaTor_GetVideoWidth(0) == 160 ? 0 : 1;
        assertEquals("follows the video size", shown, stream.selectedTrackIndex);
        engine.TelvaTor_SelectTrack(0, 1);
        assertEquals(1, stream.selectedTrackIndex);
        assertTrue(UnityHost.runUntil(() -> selected(stream, C.TRACK_TYPE_VIDEO, "1"), 500));
        // With ABR off, a 150000 cap must not switch the pinned rendition to "0" within 100.
        engine.TelvaTor_DisableABR(0);
        engine.TelvaTor_SetMaxBitrate(0, 150000);
        assertFalse("pinned", UnityHost.runUntil(() -> selected(stream, C.TRACK_TYPE_VIDEO, "0"), 100));
        // Once ABR is back on, the cap applies, so "0", at 110000, is picked.
        engine.TelvaTor_EnableABR(0);
        assertTrue(UnityHost.runUntil(() -> selected(stream, C.TRACK_TYPE_VIDEO, "0"), 500));
        // Removing the cap and setting a 200000 floor moves the selection back to "1".
        engine.TelvaTor_SetMaxBitrate(0, Integer.MAX_VALUE);
        engine.TelvaTor_SetMinBitrate(0, 200000);
        assertTrue(UnityHost.runUntil(() -> selected(stream, C.TRACK_TYPE_VIDEO, "1"), 500));
    }

    @Test
    public void audioAndCaptionSelectionChangeWhatPlays() throws Exception {
        StreamPlayer stream = addStream(false, server.url("hls/master.m3u8"));
        awaitEvent(0);
        engine.TelvaTor_SelectAudioTrack(0, 1);
        engine.TelvaTor_SelectCaptionTrack(0, 1);
        // Choosing index 1 for audio and for captions selects the "audio:Espanol" and
        // "subs:Espanol" formats.
        assertTrue(UnityHost.runUntil(() -> selected(stream, C.TRACK_TYPE_AUDIO, "audio:Espanol")
                && selected(stream, C.TRACK_TYPE_TEXT, "subs:Espanol"), 500));
        engine.TelvaTor_Play(0);
        // The first type 11 event with a non-empty message must carry "Hola" from the Spanish
        // captions.
        assertEquals("Hola", awaitEvent(event -> event.type == 11 && !event.message.isEmpty()).message);
        // With captions turned off, no "Mundo" caption may arrive up to the type 8 event.
        engine.TelvaTor_EnableCaptions(0, false);
        assertTrue(UnityHost.runUntil(() -> !selected(stream, C.TRACK_TYPE_TEXT, "subs:Espanol"), 500));
        awaitEvent(8);
        assertTrue(events.stream().noneMatch(event -> event.type == 11 && event.message.equals("Mundo")));
    }

    /**
     * Goes through every group of the current tracks and reports whether a selected track of the
     * given type has a format id equal to id.
     */
    private static boolean selected(StreamPlayer stream, int type, String id) {
        for (Tracks.Group group : stream.player.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (group.getType() == type && group.isTrackSelected(i) && id.equals(group.getTrackFormat(i).id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
