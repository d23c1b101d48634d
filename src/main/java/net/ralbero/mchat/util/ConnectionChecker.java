/*
 * Returns true only when the Wi-Fi network is connected, so a device on mobile data alone gets
 * false.
 */
package net.ralbero.mchat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.ralbero.mchat.mChatApplication;

public class ConnectionChecker {
    public static boolean isWifiConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)mChatApplication.getAppContext().
                        getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiInfo.isConnected())
            return true;
        return false;
    }
}
