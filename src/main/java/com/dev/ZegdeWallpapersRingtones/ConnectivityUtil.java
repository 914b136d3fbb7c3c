/*
 * Reports whether the active network is connected through a static context, so isConnected must
 * not be called before that context is set.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {
    // Set by AudioCacheService.onCreate.
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
