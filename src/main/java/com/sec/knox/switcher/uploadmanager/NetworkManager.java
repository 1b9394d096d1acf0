/*
 * Checks whether Wi-Fi is connected, and starts a REST call by passing the URI, the JSON body and
 * a flag to a new HttpsManager and calling its execute().
 */
package com.sec.knox.switcher.uploadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

public class NetworkManager {
    /**
     * Returns true only when the Wi-Fi network is both available and connected. A missing
     * ConnectivityManager or any exception leaves the result false.
     */
    public static boolean isWifiAvailable(Context con) {
        boolean bConnect = false;
        ConnectivityManager netConnectMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != netConnectMgr) {
            try {
                NetworkInfo wifi = netConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // If getNetworkInfo returns null, the NullPointerException falls into the empty
                // catch and the result stays false.
                if (wifi.isAvailable() && wifi.isConnected()) {
                    bConnect = true;
                } else {
                    bConnect = false;
                }
            } catch (Exception e) {}
        }
        return bConnect;
    }

    public static void callRestAPI(String uri, JSONObject requestJson, boolean bReserved) {
        HttpsManager dpConn = new HttpsManager(uri, requestJson, bReserved);
        dpConn.execute();
    }
}
