package telvator;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Native-texture output. The decoder renders into an ImageReader's surface, and update converts
 * the newest frame into buffer: direct, RGBA, viewWidth × viewHeight × 4 bytes.
 */
public final class FrameBuffer {
    public ByteBuffer buffer;
    public ImageReader imageReader;

    public FrameBuffer() {
    }

    //create the surface the player renders into; a zero size falls back to 1280×720
    public final Surface createSurface(int width, int height) {
        if (width == 0 || height == 0) {
            width = 1280;
            height = 720;
        }
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        return imageReader.getSurface();
    }

    //take the newest frame, scaled to the view, into buffer
    public final void update(int viewWidth, int viewHeight) {
        if (buffer == null || buffer.capacity() != viewWidth * viewHeight * 4) {
            buffer = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4);
        }
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        int width = image.getWidth();
        int height = image.getHeight();
        for (int y = 0; y < viewHeight; y++) {
            int sourceY = y * height / viewHeight;
            for (int x = 0; x < viewWidth; x++) {
                int sourceX = x * width / viewWidth;
                int luma = sample(planes[0], sourceX, sourceY);
                int u = sample(planes[1], sourceX / 2, sourceY / 2) - 128;
                int v = sample(planes[2], sourceX / 2, sourceY / 2) - 128;
                int offset = (y * viewWidth + x) * 4;
                buffer.put(offset, clamp(luma + 1.402f * v));
                buffer.put(offset + 1, clamp(luma - 0.344f * u - 0.714f * v));
                buffer.put(offset + 2, clamp(luma + 1.772f * u));
                buffer.put(offset + 3, (byte) 255);
            }
        }
        image.close();
    }

    private static int sample(Image.Plane plane, int x, int y) {
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
