/*
 * Helpers for the license agent. sendRequestKeyStatus broadcasts a key-status check for a
 * container, but only when the agent package is installed. getKLMSErrorText maps a stored status
 * code to a message string for the lock screen.
 */
package com.sec.knox.switcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class KLMSUtils {

    private static KLMSUtils instance = null;

    public static void sendRequestKeyStatus(Context ctx, int container_id) {
        if (!isKLMSPackageInstalled(ctx)) {
            Log.d("KLMSUtils", "do not send klms intent..");// the package is not installed
        } else {
            Log.d("KLMSUtils", "sendRequestKeyStatus() id=" + container_id);
            Intent intent = new Intent("com.sec.knox.containeragent.klms.licensekey.check");
            intent.putExtra("container_id", container_id);
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Codes are grouped by tens: 10–19 invalid key, 20–29 network unavailable, 30–39 validation
     * failed, 40–49 EULA refused, 50–89 locked by admin, and -1 validating. For example, 25 gives
     * the network-unavailable string, while 0–9, 90 and above, and other negatives give null.
     */
    public static String getKLMSErrorText(Context context, int code) {
        String errorText = null;

        if (10 <= code && code < 20) {
            Log.e("KLMSUtils", "getKLMSError : License Error");
            errorText =
                    context.getString(R.string.samsung_knox_has_been_locked_invalid_license_key);
        } else if (20 <= code && code < 30) {
            Log.e("KLMSUtils", "getKLMSError : Server Error");
            errorText =
                    context.getString(R.string.network_not_available_license_key_validation_failed);
        } else if (30 <= code && code < 40) {
            Log.e("KLMSUtils", "getKLMSError : Network Error");
            errorText = context.getString(R.string.license_key_validation_failed);
        } else if (40 <= code && code < 50) {
            Log.e("KLMSUtils", "getKLMSError : User disagreed Eula");
            errorText = context.getString(R.string.user_disagreed_eula);
        } else if (50 <= code && code < 90) {
            Log.e("KLMSUtils", "getKLMSError : Server Lock Container");
            errorText = context.getString(R.string.knox_locked_by_admin_message);
        } else if (code == -1) {
            Log.e("KLMSUtils", "getKLMSError : Validate in progress");
            errorText = context.getString(R.string.validating_license_key);
        }

        return errorText;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that exception is what produces false.
     */
    private static boolean isKLMSPackageInstalled(Context context) {
        boolean bKLMSinstalled = false;
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo("com.samsung.klmsagent", PackageManager.GET_META_DATA);
            if (appInfo != null) {
                // Package does exist
                bKLMSinstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Package does not exist
            bKLMSinstalled = false;
        }
        return bKLMSinstalled;
    }

}
