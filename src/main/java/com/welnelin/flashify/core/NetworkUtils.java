package com.welnelin.flashify.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welnelin.flashify.App;

public class NetworkUtils {

    /**
     * Needs App.context to be set. A connecting network counts as connected, and no active network
     * gives false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * The address to ask for url. The system property flashify.servers, when set (for example
     * http://127.0.0.1:8080), points every outbound address at the local replacement servers:
     * https://host/path becomes http://127.0.0.1:8080/host/path. Unset, url stands.
     */
    public static String resolveUrl(String url) {
        String servers = System.getProperty("flashify.servers");
        if (servers == null || servers.isEmpty() || url.startsWith(servers)) {
            return url;
        }
        int start = url.indexOf("://");
        return start < 0 ? url : servers + "/" + url.substring(start + 3);
    }
}
