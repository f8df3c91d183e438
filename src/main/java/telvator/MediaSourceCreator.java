/*
 * Turns stream address strings into ExoPlayer media items and source factories.
 * createMediaSourceFactory picks HLS or DASH from an explicit MIME type and otherwise infers the
 * format from the address. Every factory it returns opens connections through
 * createHttpDataSource. resolveMediaItem maps a string to an existing file path, a packaged asset
 * or a file under external storage. streamIndex appears only in log messages.
 */
package telvator;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

/**
 * MediaSourceCreator creats MediaSource object for MediaItem
 */

public final class MediaSourceCreator {

    public final Activity activity;
    public int streamIndex;


    //initialize for MediaSourceCreator
    public MediaSourceCreator(Activity activity, int streamIndex) {
        this.activity = activity;
        this.streamIndex = streamIndex;
        Log.d("MediaSourceCreator", "MediaSourceCreator initialized");
    }


    //creat the media source file based on the file format
    public final MediaSource.Factory createMediaSourceFactory(String uri, String type) throws Exception {
        MediaSource.Factory tempFactory;
        switch (type) {
            case MimeTypes.APPLICATION_M3U8:
                tempFactory = new HlsMediaSource.Factory(this::createHttpDataSource);
                break;
            case MimeTypes.APPLICATION_MPD:
                tempFactory = new DashMediaSource.Factory(this::createHttpDataSource);
                break;
            default:
                tempFactory = createFactoryFromUri(uri);
                break;
        }
        return tempFactory;
    }

    //creat the HTTP data source object
    public final HttpDataSource createHttpDataSource() {
        // A new default factory is built on every call, so each data source starts from default
        // settings.
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        return factory.createDataSource();
    }


    //build the media source based on the file uri
    public final MediaSource.Factory createFactoryFromUri(String uri) throws Exception {
        MediaSource.Factory tempFactory;
        // Detection looks at the address itself; an address with no recognised extension is
        // treated as progressive media.
        int tempType = Util.inferContentType(Uri.parse(uri));
        switch (tempType) {
            // Progressive Stream
            case C.CONTENT_TYPE_OTHER:
                tempFactory = new ProgressiveMediaSource.Factory(this::createHttpDataSource);
                break;
            // DASH
            case C.CONTENT_TYPE_DASH:
                tempFactory = new DashMediaSource.Factory(this::createHttpDataSource);
                break;
            // HLS
            case C.CONTENT_TYPE_HLS:
                tempFactory = new HlsMediaSource.Factory(this::createHttpDataSource);
                break;
            default:
                // Any other inferred type, such as SmoothStreaming, ends in this exception, and
                // its message shows the numeric constant.
                throw new Exception(String.format("Invalid streaming protocol: '%s'", tempType));
        }
        return tempFactory;
    }

    //check if the media source is an external file or an assets file
    public final boolean isLocalUri(String uri) {
        return !(uri.toLowerCase().startsWith("http://")) &&
                !(uri.toLowerCase().startsWith("https://"));
    }

    //build the media item for the different uri face
    public final MediaItem resolveMediaItem(String uri) {
        Uri playerUri;
        // The asset path follows the last "!/assets/" marker, so "x.apk!/assets/v/a.mp4" becomes
        // "v/a.mp4". A uri without the marker is taken whole.
        int assetsindex = uri.lastIndexOf("!/assets/");
        String strFilePath = assetsindex < 0 ? uri : uri.substring(assetsindex + "!/assets/".length());
        try {
            // An existing file is kept as given; otherwise opening the asset only tests that it
            // exists, and the stream is closed at once.
            String strreturn = uri;
            File file = new File(uri);
            if (!file.exists()) {
                activity.getAssets().open(strFilePath).close();
                strreturn = "file:///android_asset/" + strFilePath;
            }
            playerUri = Uri.parse(strreturn);

        } catch (Exception e2) {
            // A missing asset makes open throw, so the same relative path is then tried under the
            // external storage root.
            File fileTmp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + strFilePath);
            if (!fileTmp.exists()) {
                Log.e("MediaSourceCreator", "Stream " + streamIndex + ", " + "INVALID FILE: " + strFilePath);
                // No exception leaves this method; an address that cannot be played is returned,
                // so the failure shows up only when playback is attempted.
                playerUri = Uri.parse("INVALID FILE: " + strFilePath);
            } else {
                playerUri = Uri.fromFile(fileTmp);
            }
        }
        return MediaItem.fromUri(playerUri);

    }
}
