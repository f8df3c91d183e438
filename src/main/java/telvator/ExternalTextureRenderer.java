/*
 * Copies each frame of an external OES texture into a caller-supplied 2D texture by drawing a
 * textured quad into an offscreen framebuffer. The constructor calls initBuffers, which fills the
 * client-side vertex and texture-coordinate buffers and creates the external texture, so a GL
 * context must be current on the calling thread. drawFrame lazily attaches unityTextureId to a
 * framebuffer and builds the shader program on its first usable call, then draws using the given
 * MVP and texture matrices. checkGlError records errors in glError, which drawFrame resets per
 * frame and turns into its result.
 */
package telvator;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ExternalTextureRenderer {

    /**
     * Four corners in triangle-strip order (top-left, top-right, bottom-left, bottom-right),
     * paired one-to-one with TEX_COORDS, so texture origin (0,0) lands at clip-space top-left.
     */
    public final static float[] VERTEX_COORDS = new float[]{
            // DEFAULT
            -1f, +1f,
            +1f, +1f,
            -1f, -1f,
            +1f, -1f,
    };


    /**
     * Same corners with the top and bottom rows swapped, so texture origin (0,0) lands at
     * clip-space bottom-left and the copied image is mirrored vertically.
     */
    public final static float[] FLIPPED_VERTEX_COORDS = new float[]{
            // vertical
            -1f, -1f,
            +1f, -1f,
            -1f, +1f,
            +1f, +1f,
    };

    public final static float[] TEX_COORDS = new float[]{
            // DEFAULT
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Direct native-order buffers of 8 floats each, read by glVertexAttribPointer or uploaded once
     * into vertex buffer objects.
     */
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public int programId;

    /**
     * External texture names created by initBuffers; only index 0 gets parameters, is sampled by
     * the fragment shader and is used by drawFrame.
     */
    public int[] textureIds;
    /**
     * Name of the GL_TEXTURE_2D target the frame is drawn into; 0 means no target, and drawFrame
     * then returns false.
     */
    public int unityTextureId;

    /**
     * Stays null until the first drawFrame with a target texture; rebuilt whenever
     * framebufferReady is false.
     */
    public int[] framebufferIds = null;
    /**
     * -1 means no vertex array object has been created yet.
     */
    public int vertexArrayId = -1;

    /**
     * Choosing between the GLES30 vertex-array path and the per-frame GLES20 attribute pointers;
     * read when the program is first built and on every frame.
     */
    public boolean useVertexArrays = false;

    public boolean flipVertical;
    public int textureCount = 1;
    /**
     * Setting this back to false makes the next drawFrame delete the old framebuffers and
     * reallocate the target texture at the current frame size.
     */
    public boolean framebufferReady = false;
    /**
     * The last GL error that drawFrame met, or GL_NO_ERROR; reset at the start of each frame.
     */
    public int glError = GLES20.GL_NO_ERROR;

    /**
     * flipVertical must be set before initBuffers runs, since it picks which vertex table fills
     * vertexBuffer.
     */
    public ExternalTextureRenderer(boolean flipVertical) {
        this.flipVertical = flipVertical;
        initBuffers();
    }

    //generate internal buffer textures
    public final void initBuffers() {
        FloatBuffer rectangleTextureBuffer;

        // 4 vertices × 2 components × 4 bytes per float = 32 bytes.
        vertexBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        if (!flipVertical) {
            vertexBuffer.put(VERTEX_COORDS);
        } else {
            vertexBuffer.put(FLIPPED_VERTEX_COORDS);
        }
        // Rewinding to 0 makes GL read the buffer from the first vertex, not from the position
        // left after put.
        vertexBuffer.position(0);

        // Initialize the texture coordinate buffer
        rectangleTextureBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).
                asFloatBuffer();

        rectangleTextureBuffer.put(TEX_COORDS);
        rectangleTextureBuffer.position(0);
        texCoordBuffer = rectangleTextureBuffer;


        // Generate the external texture
        textureIds = new int[textureCount];
        GLES20.glGenTextures(textureCount, textureIds, 0);

        // The parameters below apply to textureIds[0] only: clamped edges and nearest-neighbour
        // filtering.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);

        //set texture parameters
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);

        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_NEAREST);


        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0.00f, 1.0f, 0.00f, 1.0f);

        // Starting at 0 keeps drawFrame a no-op until a target texture is set.
        unityTextureId = 0;

    }

    //generate the custom render java opengl code
    public final boolean drawFrame(float[] mvpMatrix, float[] texMatrix, int frameWidth, int frameHeight) {
        // Nothing is drawn until TelvaTor_SetUnityTexture hands over the texture to draw into.
        if (unityTextureId == 0) {
            return false;
        }
        glError = GLES20.GL_NO_ERROR;

        // One-time setup: fixed depth and blend state, target texture storage and its framebuffer.
        if (!framebufferReady) {


            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthMask(true);

            // On a rebuild the previous framebuffers are deleted first so their names are not
            // lost.
            if (framebufferIds == null) {
                framebufferIds = new int[textureCount];
            } else {
                GLES20.glDeleteFramebuffers(textureCount, framebufferIds, 0);
                framebufferIds = new int[textureCount];
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, unityTextureId);
            checkGlError();

            // Zero width or height falls back to 1280×720 storage; for example 1920×1080 allocates
            // 1920×1080 RGBA, while 0×1080 allocates 1280×720.
            if (frameWidth != 0 && frameHeight != 0) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight,
                        0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            } else {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1280, 720, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
            checkGlError();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);

            GLES20.glGenFramebuffers(textureCount, framebufferIds, 0);
            checkGlError();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);

            checkGlError();
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, unityTextureId, 0);
            checkGlError();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            checkGlError();

            // Later frames skip this block, so the target keeps its size even if frameWidth or
            // frameHeight change.
            framebufferReady = true;

        }

        // An empty framebuffer array leaves nothing to render into, and the frame is reported as
        // done.
        if (framebufferIds.length <= 0) {
            return true;
        }

        // The program, and the vertex array object when enabled, are built once on the first drawn
        // frame and reused after.
        if (programId == 0) {
            //generate vertex shader
            int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
            checkGlError();

            GLES20.glShaderSource(vertexShader,
                    "uniform mat4 uMVPMatrix;\n"
                            + "uniform mat4 uTexMatrix;\n"
                            + "attribute vec4 vPosition;\n"
                            + "attribute vec4 vTexCoord;\n"
                            + "varying vec2 texCoord;\n"
                            + "void main() {\n"
                            + "  texCoord = (uTexMatrix * vTexCoord).xy;\n"
                            + "  gl_Position = uMVPMatrix * vPosition;\n"
                            + "}"
            );

            GLES20.glCompileShader(vertexShader);
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // A shader that fails to compile is deleted and its name zeroed before it is attached.
            if (compileStatus[0] == GLES20.GL_FALSE) {
                GLES20.glDeleteShader(vertexShader);
                vertexShader = 0;
            }

            //generate fragment shader
            int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            checkGlError();
            GLES20.glShaderSource(fragmentShader,
                    "#extension GL_OES_EGL_image_external : require\n"
                            + "precision mediump float;\n"
                            + "uniform samplerExternalOES sTexture;\n"
                            + "varying vec2 texCoord;\n"
                            + "void main() {\n"
                            + "  gl_FragColor = texture2D(sTexture,texCoord);\n"
                            + "}");
            GLES20.glCompileShader(fragmentShader);
            GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == GLES20.GL_FALSE) {
                GLES20.glDeleteShader(fragmentShader);
                fragmentShader = 0;
            }

            int program = GLES20.glCreateProgram();

            checkGlError();
            GLES20.glAttachShader(program, vertexShader);
            checkGlError();
            GLES20.glAttachShader(program, fragmentShader);
            checkGlError();

            GLES20.glLinkProgram(program);
            // The program keeps what it links, so the shaders go whether linking failed or not.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            // Any link failure leaves programId at 0 and throws, so the next call would try to
            // build the program again.
            programId = program;
            if (programId == 0) {
                throw new RuntimeException("Unable to create program");
            }

            // The vertex array records both attribute bindings and their buffer objects, so each
            // frame only binds it.
            if (vertexArrayId == -1 && useVertexArrays) {
                int positionHandle = GLES20.glGetAttribLocation(programId, "vPosition");
                checkGlError();
                int texCoordHandle = GLES20.glGetAttribLocation(programId, "vTexCoord");
                checkGlError();

                IntBuffer intBuffer = IntBuffer.allocate(1);

                GLES30.glGenVertexArrays(1, intBuffer);
                vertexArrayId = intBuffer.get(0);

                GLES30.glBindVertexArray(vertexArrayId);

                IntBuffer vertexBufferIds = IntBuffer.allocate(2);
                GLES30.glGenBuffers(2, vertexBufferIds);
                int[] mVertexBufferObjectIDs = new int[]{
                        vertexBufferIds.get(0), vertexBufferIds.get(1)
                };
                int positionSize = 2;
                int textureCoordSize = 2;
                int sizeOfFloat = Float.SIZE / Byte.SIZE;
                int vertexCount = VERTEX_COORDS.length / positionSize;

                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER,
                        mVertexBufferObjectIDs[0]);
                // 4 vertices × 2 floats × 4 bytes = 32 bytes, the whole of vertexBuffer; the
                // texture-coordinate upload below has the same size.
                int length = vertexCount * positionSize * sizeOfFloat;
                GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, length, vertexBuffer,
                        GLES30.GL_STATIC_DRAW);
                // Enable position attribute
                GLES30.glVertexAttribPointer(positionHandle, positionSize, GLES20.GL_FLOAT, false,
                        0, 0);
                GLES30.glEnableVertexAttribArray(positionHandle);


                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER,
                        mVertexBufferObjectIDs[1]);
                length = vertexCount * textureCoordSize * sizeOfFloat;
                GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, length, texCoordBuffer,
                        GLES30.GL_STATIC_DRAW);

                // Enable texture coordinate attribute
                GLES30.glVertexAttribPointer(texCoordHandle, textureCoordSize, GLES20.GL_FLOAT, false,
                        0, 0);
                GLES30.glEnableVertexAttribArray(texCoordHandle);


            }
        }

        checkGlError();
        // The viewport matches the frame size passed in, not the size the target texture was
        // allocated with.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        GLES20.glViewport(0, 0, frameWidth, frameHeight);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(programId);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGlError();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        checkGlError();

        // Unit 0 here matches the GL_TEXTURE0 made active above, so sTexture samples
        // textureIds[0].
        int texture0Handle = GLES20.glGetUniformLocation(programId, "sTexture");

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        checkGlError();
        GLES20.glUniform1i(texture0Handle, 0);
        checkGlError();

        if (!useVertexArrays) {
            int size = 4;
            // Stride of 8 bytes: 2 floats × 4 bytes, so the vertices are tightly packed.
            int stride = size * 2;
            int positionHandle = GLES20.glGetAttribLocation(programId, "vPosition");
            checkGlError();
            int texCoordHandle = GLES20.glGetAttribLocation(programId, "vTexCoord");
            checkGlError();
            // Pass the Vertex Position Data Down
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false,
                    stride, vertexBuffer);

            checkGlError();
            // Pass the Vertex Texture-Coordinate Data Down
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
                    stride, texCoordBuffer);
            checkGlError();
            GLES20.glEnableVertexAttribArray(positionHandle);
            checkGlError();
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            checkGlError();

        } else {
            GLES30.glBindVertexArray(vertexArrayId);
        }


        int uMVPMatrix = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
        checkGlError();

        int uTexMatrix = GLES20.glGetUniformLocation(programId, "uTexMatrix");
        checkGlError();
        // Pass the MVP transformation matrix
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvpMatrix, 0);
        checkGlError();
        // Pass the texture transformation matrix
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        checkGlError();
        // draw the rendered surface
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError();

        if (useVertexArrays) {
            GLES30.glBindVertexArray(0);
        }

        // Resets the program, external texture and framebuffer bindings to 0, so later GL code
        // starts from defaults.
        GLES20.glUseProgram(0);
        checkGlError();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        checkGlError();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlError();

        // True only when no checkGlError call in this frame saw an error; an exception-free frame
        // can still return false.
        return glError == GLES20.GL_NO_ERROR;
    }

    // Reads the last GL error, logs it and keeps it for drawFrame's result
    public final void checkGlError() {
        // glGetError returns one pending flag per call, and only the last nonzero one seen is kept
        // in glError.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            glError = error;
            Log.e("TELVATOR", "TELVATOR - GL error: 0x" + Integer.toHexString(error));
        }
    }
}
