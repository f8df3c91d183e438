/*
 * Holds one video track's id, size, bitrate and frame rate, which StreamPlayer's getters return by
 * index from videoTracks.
 */
package telvator;

public final class VideoTrack {
    public String id;
    public int width;
    public int height;
    public int bitrate;
    public float frameRate;

    public VideoTrack(String id, int width, int height, int bitrate, float frameRate) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }
}
