/*
 * Reports the active network's estimated downstream bandwidth in kbps, or 0 when there is no
 * active network. The ConnectivityManager is fetched from the first context passed and cached in a
 * static field that every later call reuses.
 */
package telvator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class NetworkBandwidth {
    public static ConnectivityManager connectivityManager;

    public static int getDownstreamKbps(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // No active network, no capabilities: no bandwidth
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities == null ? 0 : capabilities.getLinkDownstreamBandwidthKbps();
    }
}
