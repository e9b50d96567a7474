/*
 * Answers whether the active network offers internet, using the capabilities API from API 29 and
 * NetworkInfo below that.
 */
package com.torreren.tzw.torreren.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service yields false instead of throwing.
        if (cm == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ✅ Android 10（API 29）及以上：只看 NetworkCapabilities.NET_CAPABILITY_INTERNET
            Network network = cm.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            if (nc == null) return false;

            // Any of no active network, no capabilities, or no INTERNET capability gives false;
            // INTERNET means the network claims internet access, not that access was verified.
            return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            // ✅ Android 9（API 28）及以下：NetworkInfo.isConnected()
            NetworkInfo activeInfo = cm.getActiveNetworkInfo();
            // A null active network info, meaning no default network, counts as disconnected.
            return activeInfo != null && activeInfo.isConnected();
        }
    }
}
