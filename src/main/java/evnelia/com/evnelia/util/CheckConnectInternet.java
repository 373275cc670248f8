package evnelia.com.evnelia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connection before a dialog sends a request.
 */
public class CheckConnectInternet {
    private Context context;

    public CheckConnectInternet(Context context) {
        this.context = context;
    }

    /**
     * True when the active network is connected, whatever its kind.
     */
    public boolean checkMobileInternetConnect() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network, which counts as offline. Wi-Fi
        // counts as connected too.
        return networkInfo != null && networkInfo.isConnected();
    }
}
