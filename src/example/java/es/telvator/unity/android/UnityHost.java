// Plays the host's part under Robolectric, which stands in for the device and for the Unity
// engine that loads the plug-in: it makes the activity that Unity would hand over, lists a
// decoder for each of the sample media's formats as a device would (Robolectric's MediaCodec
// shadows do the decoding), gives the active network a bandwidth, and runs the main looper as a device's would, frame by frame.
// Robolectric already registers the BC provider that Android ships.
package es.telvator.unity.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class UnityHost {
    public static final String[] DECODED_FORMATS = {"video/avc", "audio/mp4a-latm"};

    private UnityHost() {
    }

    public static Activity start() {
        for (String mimeType : DECODED_FORMATS) {
            String name = "host.decoder." + mimeType;
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> out.put(in)));
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mimeType);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
            if (mimeType.startsWith("video/")) {
                capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                    .setCapabilities(capabilities.build()).build());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        setBandwidth(activity, 5000);
        return activity;
    }

    /** Gives the active network the downstream bandwidth that a device's radio would report. */
    public static void setBandwidth(Context context, int kbps) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(kbps);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** One frame of the game: the main looper runs for frameMs of the device's clock. */
    public static void frame(long frameMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs));
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs frames until done holds, for at most maxFrames; tells whether it held. */
    public static boolean runUntil(BooleanSupplier done, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            frame(20);
        }
        return done.getAsBoolean();
    }
}
