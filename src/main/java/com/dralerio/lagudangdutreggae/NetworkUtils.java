/*
 * Static helpers whose only state is the context field; isAvailable and isDownloadAllowed read it,
 * so init must run before them.
 */
package com.dralerio.lagudangdutreggae;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache options for the download cache. The methods take no Context, so the
 * application context is kept here; AudioCacheService sets it in onCreate.
 */
public class NetworkUtils {
    static Context context;

    static void init(final Context context) {
        // The application context is kept rather than the caller's, so the static field does not
        // hold on to an Activity or Service.
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return (info != null) && info.isConnected();
    }

    /**
     * True when downloaded files may be used, once they are found on disk.
     */
    public static boolean checkFilesExist() {
        return true;
    }

    /**
     * True when queued downloads may start again, which needs a network.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
