/*
 * Sends debug, error and info messages to android.util.Log under one fixed tag, the same tag other
 * classes pass to Log directly.
 */
package com.sec.knox.switcher.uploadmanager;

import android.util.Log;

public class KnoxLog {
    private static final String TAG = "KnoxUsageLogPro";

    public static void d(String msg)
    {
            Log.d(TAG, msg);
    }

    public static void e(String msg)
    {
            Log.e(TAG, msg);
    }

    public static void i(String msg)
    {
            Log.i(TAG, msg);
    }

}
