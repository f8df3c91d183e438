package telvator;

import android.content.Context;
import android.net.ConnectivityManager;

public final class NetworkBandwidth {
    public static ConnectivityManager connectivityManager;

    public static int getDownstreamKbps(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        }
        return connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()).getLinkDownstreamBandwidthKbps();
    }
}
