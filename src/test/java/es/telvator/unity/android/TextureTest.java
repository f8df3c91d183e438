package es.telvator.unity.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;

import java.nio.ByteBuffer;

import telvator.ExternalTextureRenderer;
import telvator.StreamPlayer;

public class TextureTest extends EngineHarness {

    @Test
    public void framesAreDrawnIntoTheUnityTexture() throws Exception {
        StreamPlayer stream = addStream(true, SAMPLE);
        assertEquals(0, engine.TelvaTor_SetUnityTexture(5, 320, 180, 0, 0));
        awaitEvent(3);
        for (int i = 0; i < 3; i++) {
            UnityHost.frame(33);
            engine.TelvaTor_UpdateFrame(0);
        }
        ExternalTextureRenderer renderer = stream.textureManager;
        assertEquals(5, renderer.oesTextureId);
        assertNotEquals(0, renderer.programId);
        assertNotNull(renderer.framebufferIds);
        assertTrue(renderer.framebufferReady);
        assertEquals(-1, renderer.vertexArrayId);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        assertArrayEquals(identity, stream.mvpMatrix, 0f);
        assertEquals(320, stream.viewWidth);
    }

    @Test
    public void textureUpdateSetsTheFramebufferUpAgainAndKeepsTheMatrix() throws Exception {
        StreamPlayer stream = addStream(false);
        engine.TelvaTor_SetUnityTexture(5, 320, 180, 0, 0);
        engine.TelvaTor_UpdateFrame(0);
        int framebuffer = stream.textureManager.framebufferIds[0];
        engine.TelvaTor_UpdateFrame(0);
        assertEquals("set up once", framebuffer, stream.textureManager.framebufferIds[0]);
        stream.mvpMatrix[0] = 2f;
        engine.TelvaTor_UpdateUnityTexture(6, 640, 360, 0);
        assertFalse(stream.textureManager.framebufferReady);
        engine.TelvaTor_UpdateFrame(0);
        assertNotEquals(framebuffer, stream.textureManager.framebufferIds[0]);
        assertEquals(6, stream.textureManager.oesTextureId);
        assertEquals(2f, stream.mvpMatrix[0], 0f);
        engine.TelvaTor_SetUnityTexture(5, 320, 180, 0, 0);
        assertEquals(1f, stream.mvpMatrix[0], 0f);
    }

    @Test
    public void vertexArraysOnlyWhenChosenBeforeTheStream() throws Exception {
        StreamPlayer before = addStream(false);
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
        engine.TelvaTor_SetUsingNativeTexture(true);
        StreamPlayer stream = addStream(true, SAMPLE);
        assertNull(stream.textureManager);
        engine.TelvaTor_SetUnityTexture(0, 64, 36, 0, 1);
        engine.TelvaTor_UpdateFrame(1);
        ByteBuffer buffer = engine.TelvaTor_GetTextureFrameBuffer(1);
        assertEquals(64 * 36 * 4, buffer.capacity());
        assertTrue(buffer.isDirect());
        engine.TelvaTor_UpdateUnityTexture(0, 32, 18, 1);
        engine.TelvaTor_UpdateFrame(1);
        buffer = engine.TelvaTor_GetTextureFrameBuffer(1);
        assertEquals(32 * 18 * 4, buffer.capacity());
        engine.TelvaTor_UpdateFrame(1);
        assertSame("kept while the size holds", buffer, engine.TelvaTor_GetTextureFrameBuffer(1));
        assertNull("none for a stream drawing into a Unity texture", engine.TelvaTor_GetTextureFrameBuffer(0));
    }
}
