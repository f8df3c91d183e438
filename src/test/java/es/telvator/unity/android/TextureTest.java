/*
 * Tests how a stream's frames reach Unity. An ExternalTextureRenderer binds the video's external
 * OES texture and draws it into a framebuffer attached to the Unity texture. Streams added after
 * SetUsingNativeTexture(true) have no renderer, and UpdateFrame fills a direct ByteBuffer of the
 * view size instead. The cases cover the bind and attach order seen through a GLES20 shadow, a
 * framebuffer built once and rebuilt after a texture update, vertex arrays following the OpenGL
 * setting at add time, and the buffer's size and reuse.
 */
package es.telvator.unity.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvator.ExternalTextureRenderer;
import telvator.StreamPlayer;

public class TextureTest extends EngineHarness {

    @Test
    public void framesAreDrawnIntoTheUnityTexture() throws Exception {
        StreamPlayer stream = addStream(true, SAMPLE);
        // The Unity texture id is 5, at 320 by 180, for stream 0. The call answers 0 here, against
        // -1 for an unknown index.
        assertEquals(0, engine.TelvaTor_SetUnityTexture(5, 320, 180, 0, 0));
        awaitEvent(3);
        // Each host frame is followed by an UpdateFrame, so the renderer has built its program and
        // framebuffer by the time its fields are checked.
        for (int i = 0; i < 3; i++) {
            UnityHost.frame(33);
            engine.TelvaTor_UpdateFrame(0);
        }
        ExternalTextureRenderer renderer = stream.textureManager;
        assertEquals(5, renderer.unityTextureId);
        assertNotEquals(0, renderer.programId);
        assertNotNull(renderer.framebufferIds);
        assertTrue(renderer.framebufferReady);
        // SetOpenGLVersion(true) was never called, so no vertex array is made and the id stays -1.
        assertEquals(-1, renderer.vertexArrayId);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // The matrix starts as identity.
        assertArrayEquals(identity, stream.mvpMatrix, 0f);
        assertEquals(320, stream.viewWidth);
    }

    @Test
    @Config(shadows = RecordingGLES20.class)
    public void drawingWaitsForTheUnityTextureThenSamplesTheVideosTexture() throws Exception {
        StreamPlayer stream = addStream(false);
        RecordingGLES20.calls.clear();
        // Without a Unity texture, UpdateFrame must attach nothing to a framebuffer.
        engine.TelvaTor_UpdateFrame(0);
        assertFalse("no texture to draw into yet", RecordingGLES20.calls.contains("attach 0"));
        engine.TelvaTor_SetUnityTexture(5, 320, 180, 0, 0);
        RecordingGLES20.calls.clear();
        engine.TelvaTor_UpdateFrame(0);
        // The expected order: bind Unity texture 5 as 2D, attach it, bind the video's OES texture
        // to sample from, then unbind OES with 0.
        assertEquals(Arrays.asList("bind " + GLES20.GL_TEXTURE_2D + " 5", "attach 5",
                "bind " + GLES11Ext.GL_TEXTURE_EXTERNAL_OES + " " + stream.textureManager.textureIds[0],
                "bind " + GLES11Ext.GL_TEXTURE_EXTERNAL_OES + " 0"), RecordingGLES20.calls);
    }

    /** Records the texture bindings and the framebuffer attachments that a frame makes. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * The list is shared by every test using this shadow, which is why the test clears it
         * before each frame it checks.
         */
        static final List<String> calls = new ArrayList<>();

        /**
         * These implementations record the call in place of the real GL method.
         */
        @Implementation
        protected static void glBindTexture(int target, int texture) {
            calls.add("bind " + target + " " + texture);
        }

        @Implementation
        protected static void glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
            calls.add("attach " + texture);
        }
    }

    @Test
    public void textureUpdateSetsTheFramebufferUpAgainAndKeepsTheMatrix() throws Exception {
        StreamPlayer stream = addStream(false);
        engine.TelvaTor_SetUnityTexture(5, 320, 180, 0, 0);
        engine.TelvaTor_UpdateFrame(0);
        // Two frames leave the same framebuffer id, so setup runs only once.
        int framebuffer = stream.textureManager.framebufferIds[0];
        engine.TelvaTor_UpdateFrame(0);
        assertEquals("set up once", framebuffer, stream.textureManager.framebufferIds[0]);
        stream.mvpMatrix[0] = 2f;
        // UpdateUnityTexture clears framebufferReady. The next frame builds a new framebuffer for
        // texture 6 but keeps the matrix as it was changed.
        engine.TelvaTor_UpdateUnityTexture(6, 640, 360, 0);
        assertFalse(stream.textureManager.framebufferReady);
        engine.TelvaTor_UpdateFrame(0);
        assertNotEquals(framebuffer, stream.textureManager.framebufferIds[0]);
        assertEquals(6, stream.textureManager.unityTextureId);
        assertEquals(2f, stream.mvpMatrix[0], 0f);
        // SetUnityTexture, by contrast, resets the matrix to identity.
        engine.TelvaTor_SetUnityTexture(5, 320, 180, 0, 0);
        assertEquals(1f, stream.mvpMatrix[0], 0f);
    }

    @Test
    public void vertexArraysOnlyWhenChosenBeforeTheStream() throws Exception {
        StreamPlayer before = addStream(false);
        // The OpenGL setting comes between the two streams, so only the second one gets a vertex
        // array.
        engine.TelvaTor_SetOpenGLVersion(true);
        StreamPlayer after = addStream(false);
        for (int i = 0; i < 2; i++) {
            engine.TelvaTor_SetUnityTexture(5, 320, 180, 0, i);
            engine.TelvaTor_UpdateFrame(i);
        }
        assertEquals(-1, before.textureManager.vertexArrayId);
        assertNotEquals(-1, after.textureManager.vertexArrayId);
    }

    @Test
    public void nativeFramesFillABufferOfTheViewSize() throws Exception {
        addStream(false);
        // Only the stream added after this call, index 1, draws natively and has no renderer.
        engine.TelvaTor_SetUsingNativeTexture(true);
        StreamPlayer stream = addStream(true, SAMPLE);
        assertNull(stream.textureManager);
        engine.TelvaTor_SetUnityTexture(0, 64, 36, 0, 1);
        engine.TelvaTor_UpdateFrame(1);
        ByteBuffer buffer = engine.TelvaTor_GetTextureFrameBuffer(1);
        // Four bytes per pixel: 64 * 36 * 4 = 9216.
        assertEquals(64 * 36 * 4, buffer.capacity());
        assertTrue(buffer.isDirect());
        // A new size replaces the buffer, giving 32 * 18 * 4 = 2304. Another frame at that size
        // returns the very same buffer.
        engine.TelvaTor_UpdateUnityTexture(0, 32, 18, 1);
        engine.TelvaTor_UpdateFrame(1);
        buffer = engine.TelvaTor_GetTextureFrameBuffer(1);
        assertEquals(32 * 18 * 4, buffer.capacity());
        engine.TelvaTor_UpdateFrame(1);
        assertSame("kept while the size holds", buffer, engine.TelvaTor_GetTextureFrameBuffer(1));
        // Stream 0 draws into a Unity texture, so it has no frame buffer.
        assertNull("none for a stream drawing into a Unity texture", engine.TelvaTor_GetTextureFrameBuffer(0));
    }
}
